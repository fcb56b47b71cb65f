/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip.impl;

import org.videolan.zip.IInStream;
import org.videolan.zip.SevenZipException;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileInStream implements IInStream, Closeable {
    private final RandomAccessFile m_file;

    public RandomAccessFileInStream(RandomAccessFile randomAccessFile) {
        m_file = randomAccessFile;
    }

    @Override
    public int read(byte[] data) throws SevenZipException {
        try {
            int count = m_file.read(data);
            return (count < 0) ? 0 : count;
        } catch (IOException e) {
            throw new SevenZipException("Error reading file: " + e.getMessage(), e);
        }
    }

    @Override
    public long seek(long offset, int seekOrigin) throws SevenZipException {
        try {
            long base = (seekOrigin == SEEK_SET) ? 0 : (seekOrigin == SEEK_CUR) ? m_file.getFilePointer() : m_file.length();
            m_file.seek(base + offset);
            return m_file.getFilePointer();
        } catch (IOException e) {
            throw new SevenZipException("Error seeking file: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() throws IOException {
        m_file.close();
    }
}
