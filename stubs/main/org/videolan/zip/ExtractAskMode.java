/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip;

public enum ExtractAskMode {
    EXTRACT
}
