/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip.impl;

import org.videolan.zip.IArchiveOpenVolumeCallback;
import org.videolan.zip.IInStream;
import org.videolan.zip.SevenZipException;

/** Multi-volume archives are not supported by this stand-in: opening one always fails. */
public class VolumedArchiveInStream implements IInStream {
    public VolumedArchiveInStream(String firstVolumeFilename, IArchiveOpenVolumeCallback archiveOpenVolumeCallback) throws SevenZipException {
        throw new SevenZipException("Multi-volume archives are not supported: " + firstVolumeFilename);
    }

    @Override
    public int read(byte[] data) throws SevenZipException {
        throw new SevenZipException("Multi-volume archives are not supported");
    }

    @Override
    public long seek(long offset, int seekOrigin) throws SevenZipException {
        throw new SevenZipException("Multi-volume archives are not supported");
    }
}
