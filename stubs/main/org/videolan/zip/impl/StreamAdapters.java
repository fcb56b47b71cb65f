/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip.impl;

import org.videolan.zip.ISequentialInStream;
import org.videolan.zip.ISequentialOutStream;
import org.videolan.zip.SevenZipException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** java.io views of the archive streams; a SevenZipException travels inside an IOException. */
final class StreamAdapters {
    private StreamAdapters() {
    }

    static int readFully(ISequentialInStream in, byte[] data) throws SevenZipException {
        int count = 0;
        while (count < data.length) {
            byte[] part = (count == 0) ? data : new byte[data.length - count];
            int n = in.read(part);
            if (n <= 0)
                break;
            if (part != data)
                System.arraycopy(part, 0, data, count, n);
            count += n;
        }
        return count;
    }

    static void writeFully(ISequentialOutStream out, byte[] data, int off, int len) throws SevenZipException {
        byte[] part = (off == 0 && len == data.length) ? data : Arrays.copyOfRange(data, off, off + len);
        while (part.length > 0) {
            int n = out.write(part);
            if (n <= 0)
                throw new SevenZipException("Output stream took no data");
            part = Arrays.copyOfRange(part, Math.min(n, part.length), part.length);
        }
    }

    static SevenZipException unwrap(IOException e) {
        if (e.getCause() instanceof SevenZipException)
            return (SevenZipException) e.getCause();
        return new SevenZipException(e.getMessage(), e);
    }

    static final class In extends InputStream {
        private final ISequentialInStream m_in;

        In(ISequentialInStream in) {
            m_in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return (read(one, 0, 1) <= 0) ? -1 : (one[0] & 0xff);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            byte[] part = new byte[len];
            try {
                int n = m_in.read(part);
                if (n <= 0)
                    return -1;
                System.arraycopy(part, 0, b, off, n);
                return n;
            } catch (SevenZipException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    static final class Out extends OutputStream {
        private final ISequentialOutStream m_out;

        Out(ISequentialOutStream out) {
            m_out = out;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                writeFully(m_out, b, off, len);
            } catch (SevenZipException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
