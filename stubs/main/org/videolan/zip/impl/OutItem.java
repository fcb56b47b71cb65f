/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip.impl;

import org.videolan.zip.IOutItemAllFormats;

/** What the create callback tells about one item of a new archive. */
public class OutItem implements IOutItemAllFormats {
    Boolean m_isDir;
    String m_path;

    @Override
    public void setPropertyIsDir(Boolean isDir) {
        m_isDir = isDir;
    }

    @Override
    public void setPropertyPath(String path) {
        m_path = path;
    }
}
