/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip.impl;

import org.videolan.zip.ISequentialOutStream;
import org.videolan.zip.SevenZipException;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileOutStream implements ISequentialOutStream, Closeable {
    private final RandomAccessFile m_file;

    public RandomAccessFileOutStream(RandomAccessFile randomAccessFile) {
        m_file = randomAccessFile;
    }

    @Override
    public int write(byte[] data) throws SevenZipException {
        try {
            m_file.write(data);
            return data.length;
        } catch (IOException e) {
            throw new SevenZipException("Error writing file: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() throws IOException {
        m_file.close();
    }
}
