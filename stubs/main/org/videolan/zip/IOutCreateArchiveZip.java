/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip;

import java.io.Closeable;
import java.io.IOException;

public interface IOutCreateArchiveZip extends Closeable {
    /** Deflate level 0-9. */
    void setLevel(int compressionLevel) throws SevenZipException;

    void createArchive(ISequentialOutStream outStream, int numberOfItems,
                       IOutCreateCallback<? extends IOutItemZip> outCreateCallback) throws SevenZipException;

    @Override
    void close() throws IOException;
}
