/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip;

@FunctionalInterface
public interface ISequentialOutStream {
    /** Writes data; returns the count of bytes taken. */
    int write(byte[] data) throws SevenZipException;
}
