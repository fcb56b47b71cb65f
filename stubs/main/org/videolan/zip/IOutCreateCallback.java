/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip;

import org.videolan.zip.impl.OutItemFactory;

public interface IOutCreateCallback<T extends IOutItemZip> extends IProgress {
    void setOperationResult(boolean operationResultOk) throws SevenZipException;

    T getItemInformation(int index, OutItemFactory<T> outItemFactory) throws SevenZipException;

    /** The content of item index, or null for a folder. A Closeable stream is closed after use. */
    ISequentialInStream getStream(int index) throws SevenZipException;
}
