/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip.impl;

import org.videolan.zip.IOutItemZip;

public class OutItemFactory<T extends IOutItemZip> {
    @SuppressWarnings("unchecked")
    public T createOutItem() {
        return (T) new OutItem();
    }
}
