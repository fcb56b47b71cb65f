/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip;

public interface IInArchive {
    /** Extracts every item through the callback (the callers pass null and false). */
    void extract(int[] indices, boolean testMode, IArchiveExtractCallback extractCallback) throws SevenZipException;

    Object getProperty(int index, PropID propID) throws SevenZipException;

    Object getArchiveProperty(PropID propID) throws SevenZipException;

    int getNumberOfItems() throws SevenZipException;

    void close() throws SevenZipException;
}
