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
import org.videolan.zip.ISequentialInStream;
import org.videolan.zip.ISequentialOutStream;
import org.videolan.zip.PropID;
import org.videolan.zip.SevenZipException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** A ZIP (or APK) read from its central directory; stored and deflated items, no encryption, no ZIP64. */
public class InArchiveZip implements IInArchive {
    private static final class Item {
        String name;
        int flags;
        int method;
        long crc;
        long csize;
        long usize;
        long offset;
    }

    private final IInStream m_in;
    private final List<Item> m_items = new ArrayList<>();

    public InArchiveZip(IInStream inStream) throws SevenZipException {
        m_in = inStream;
        try {
            long size = m_in.seek(0, IInStream.SEEK_END);
            int tailLen = (int) Math.min(size, 22 + 0xffff);
            byte[] tail = readAt(size - tailLen, tailLen);
            int eocd = -1;
            for (int p = tailLen - 22; p >= 0; p--) {
                if (u32(tail, p) == 0x06054b50L) {
                    eocd = p;
                    break;
                }
            }
            if (eocd < 0)
                throw new SevenZipException("Not a ZIP archive (no end of central directory)");

            int count = u16(tail, eocd + 10);
            long cdSize = u32(tail, eocd + 12);
            long cdOffset = u32(tail, eocd + 16);
            if (count == 0xffff || cdOffset == 0xffffffffL)
                throw new SevenZipException("ZIP64 archives are not supported");
            if (cdOffset + cdSize > size)
                throw new SevenZipException("Broken ZIP archive");

            byte[] cd = readAt(cdOffset, (int) cdSize);
            int p = 0;
            for (int n = 0; n < count; n++) {
                if (u32(cd, p) != 0x02014b50L)
                    throw new SevenZipException("Broken ZIP central directory");
                Item item = new Item();
                item.flags = u16(cd, p + 8);
                item.method = u16(cd, p + 10);
                item.crc = u32(cd, p + 16);
                item.csize = u32(cd, p + 20);
                item.usize = u32(cd, p + 24);
                int nameLen = u16(cd, p + 28);
                item.offset = u32(cd, p + 42);
                item.name = new String(cd, p + 46, nameLen, StandardCharsets.UTF_8);
                m_items.add(item);
                p += 46 + nameLen + u16(cd, p + 30) + u16(cd, p + 32);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new SevenZipException("Broken ZIP archive");
        }
    }

    private byte[] readAt(long position, int length) throws SevenZipException {
        m_in.seek(position, IInStream.SEEK_SET);
        byte[] data = new byte[length];
        if (StreamAdapters.readFully(m_in, data) < length)
            throw new SevenZipException("Unexpected end of archive");
        return data;
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8);
    }

    private static long u32(byte[] b, int p) {
        return (u16(b, p) | ((long) u16(b, p + 2) << 16)) & 0xffffffffL;
    }

    private Item item(int index) throws SevenZipException {
        if (index < 0 || index >= m_items.size())
            throw new SevenZipException("No item " + index);
        return m_items.get(index);
    }

    /** Reads until data is full or the stream ends; SevenZip reads the first bytes with it to tell the format. */
    public static int readFully(ISequentialInStream in, byte[] data) throws SevenZipException {
        return StreamAdapters.readFully(in, data);
    }

    @Override
    public int getNumberOfItems() {
        return m_items.size();
    }

    @Override
    public Object getProperty(int index, PropID propID) throws SevenZipException {
        Item item = item(index);
        switch (propID) {
            case PATH:
                return item.name.endsWith("/") ? item.name.substring(0, item.name.length() - 1) : item.name;
            case IS_FOLDER:
                return item.name.endsWith("/");
            case ENCRYPTED:
                return (item.flags & 1) != 0;
        }
        return null;
    }

    /** ZIP has no archive-wide properties (encryption is per item). */
    @Override
    public Object getArchiveProperty(PropID propID) {
        return null;
    }

    @Override
    public void extract(int[] indices, boolean testMode, IArchiveExtractCallback extractCallback) throws SevenZipException {
        // the callers always extract every item
        int[] list = new int[m_items.size()];
        for (int n = 0; n < list.length; n++)
            list[n] = n;
        long total = 0;
        for (int index : list) {
            Item item = item(index);
            // Checked before any output is asked for, so nothing is left half written.
            if ((item.flags & 1) != 0 && !item.name.endsWith("/"))
                throw new SevenZipException("Encrypted item, passwords are not supported: " + item.name);
            total += item.usize;
        }
        extractCallback.setTotal(total);

        ExtractAskMode mode = ExtractAskMode.EXTRACT;
        long completed = 0;
        for (int index : list) {
            Item item = item(index);
            ISequentialOutStream out = extractCallback.getStream(index, mode);
            extractCallback.prepareOperation(mode);
            ExtractOperationResult result = ExtractOperationResult.OK;
            if (!item.name.endsWith("/") && out != null) {
                result = extractItem(item, out);
                completed += item.usize;
                extractCallback.setCompleted(completed);
            }
            extractCallback.setOperationResult(result);
        }
    }

    private ExtractOperationResult extractItem(Item item, ISequentialOutStream out) throws SevenZipException {
        if (item.method != 0 && item.method != 8)
            return ExtractOperationResult.UNSUPPORTEDMETHOD;

        byte[] header = readAt(item.offset, 30);
        if (u32(header, 0) != 0x04034b50L)
            return ExtractOperationResult.DATAERROR;
        m_in.seek(item.offset + 30 + u16(header, 26) + u16(header, 28), IInStream.SEEK_SET);

        CRC32 crc = new CRC32();
        long written = 0;
        long left = item.csize;
        byte[] input = new byte[65536];
        byte[] output = new byte[65536];
        Inflater inflater = (item.method == 8) ? new Inflater(true) : null;
        boolean padded = false;
        try {
            while (inflater == null ? left > 0 : !inflater.finished()) {
                int count;
                byte[] data;
                if (inflater == null || inflater.needsInput()) {
                    if (left == 0) {
                        if (padded)
                            return ExtractOperationResult.DATAERROR;
                        inflater.setInput(new byte[1]); // the extra byte a raw inflater may need at the end
                        padded = true;
                        continue;
                    }
                    byte[] chunk = (left >= input.length) ? input : new byte[(int) left];
                    int read = StreamAdapters.readFully(m_in, chunk);
                    if (read <= 0)
                        return ExtractOperationResult.DATAERROR;
                    left -= read;
                    if (inflater == null) {
                        data = chunk;
                        count = read;
                    } else {
                        inflater.setInput(chunk, 0, read);
                        continue;
                    }
                } else {
                    count = inflater.inflate(output);
                    data = output;
                    if (count == 0 && inflater.needsDictionary())
                        return ExtractOperationResult.DATAERROR;
                }
                if (count > 0) {
                    crc.update(data, 0, count);
                    written += count;
                    StreamAdapters.writeFully(out, data, 0, count);
                }
            }
        } catch (DataFormatException e) {
            return ExtractOperationResult.DATAERROR;
        } finally {
            if (inflater != null)
                inflater.end();
        }
        return (crc.getValue() == item.crc && written == item.usize) ? ExtractOperationResult.OK : ExtractOperationResult.CRCERROR;
    }

    @Override
    public void close() {
        m_items.clear();
    }
}
