/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip.impl;

import org.videolan.zip.ExtractAskMode;
import org.videolan.zip.ExtractOperationResult;
import org.videolan.zip.IArchiveExtractCallback;
import org.videolan.zip.IInArchive;
import org.videolan.zip.IInStream;
import org.videolan.zip.ISequentialOutStream;
import org.videolan.zip.PropID;
import org.videolan.zip.SevenZipException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

/** A single .gz file: one item, named by the gzip header (or "content" when it holds no name). */
public class InArchiveGzip implements IInArchive {
    private final IInStream m_in;
    private final String m_name;
    private final long m_size;

    public InArchiveGzip(IInStream inStream) throws SevenZipException {
        m_in = inStream;
        byte[] header = new byte[10];
        m_in.seek(0, IInStream.SEEK_SET);
        if (StreamAdapters.readFully(m_in, header) < 10 || (header[0] & 0xff) != 0x1f || (header[1] & 0xff) != 0x8b)
            throw new SevenZipException("Not a GZIP file");
        if (header[2] != 8)
            throw new SevenZipException("GZIP method not supported");

        String name = null;
        int flags = header[3];
        if ((flags & 4) != 0) {
            byte[] extraLen = new byte[2];
            StreamAdapters.readFully(m_in, extraLen);
            m_in.seek((extraLen[0] & 0xff) | ((extraLen[1] & 0xff) << 8), IInStream.SEEK_CUR);
        }
        if ((flags & 8) != 0) {
            StringBuilder sb = new StringBuilder();
            byte[] one = new byte[1];
            while (StreamAdapters.readFully(m_in, one) == 1 && one[0] != 0)
                sb.append(new String(one, StandardCharsets.ISO_8859_1));
            name = sb.toString();
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        }
        m_name = (name == null || name.isEmpty()) ? "content" : name;

        byte[] trailer = new byte[4];
        m_in.seek(-4, IInStream.SEEK_END);
        StreamAdapters.readFully(m_in, trailer);
        m_size = ((trailer[0] & 0xff) | ((trailer[1] & 0xff) << 8) | ((trailer[2] & 0xff) << 16) | ((long) (trailer[3] & 0xff) << 24));
    }

    @Override
    public int getNumberOfItems() {
        return 1;
    }

    @Override
    public Object getProperty(int index, PropID propID) throws SevenZipException {
        if (index != 0)
            throw new SevenZipException("No item " + index);
        switch (propID) {
            case PATH:
                return m_name;
            case IS_FOLDER:
            case ENCRYPTED:
                return Boolean.FALSE;
        }
        return null;
    }

    @Override
    public Object getArchiveProperty(PropID propID) {
        return null;
    }

    @Override
    public void extract(int[] indices, boolean testMode, IArchiveExtractCallback extractCallback) throws SevenZipException {
        extractCallback.setTotal(m_size);
        ExtractAskMode mode = ExtractAskMode.EXTRACT;
        ISequentialOutStream out = extractCallback.getStream(0, mode);
        extractCallback.prepareOperation(mode);
        ExtractOperationResult result = ExtractOperationResult.OK;
        if (out != null) {
            m_in.seek(0, IInStream.SEEK_SET);
            long completed = 0;
            byte[] buffer = new byte[65536];
            try (InputStream in = new GZIPInputStream(new StreamAdapters.In(m_in), 65536)) {
                int count;
                while ((count = in.read(buffer)) > 0) {
                    StreamAdapters.writeFully(out, buffer, 0, count);
                    completed += count;
                    extractCallback.setCompleted(completed);
                }
            } catch (ZipException e) {
                result = (e.getMessage() != null && e.getMessage().contains("trailer")) ? ExtractOperationResult.CRCERROR : ExtractOperationResult.DATAERROR;
            } catch (EOFException e) {
                result = ExtractOperationResult.DATAERROR;
            } catch (IOException e) {
                throw StreamAdapters.unwrap(e);
            }
        }
        extractCallback.setOperationResult(result);
    }

    @Override
    public void close() {
    }
}
