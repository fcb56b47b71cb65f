/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip.impl;

import org.videolan.zip.IOutCreateArchiveZip;
import org.videolan.zip.IOutCreateCallback;
import org.videolan.zip.IOutItemZip;
import org.videolan.zip.ISequentialInStream;
import org.videolan.zip.ISequentialOutStream;
import org.videolan.zip.SevenZipException;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes a new ZIP (deflate, no password) with java.util.zip. */
public class OutArchiveZip implements IOutCreateArchiveZip {
    private int m_level = Deflater.DEFAULT_COMPRESSION;

    @Override
    public void setLevel(int compressionLevel) throws SevenZipException {
        m_level = compressionLevel;
    }

    @Override
    public void createArchive(ISequentialOutStream outStream, int numberOfItems,
                              IOutCreateCallback<? extends IOutItemZip> outCreateCallback) throws SevenZipException {
        create(outStream, numberOfItems, outCreateCallback);
    }

    private <T extends IOutItemZip> void create(ISequentialOutStream outStream, int numberOfItems,
                                                IOutCreateCallback<T> callback) throws SevenZipException {
        OutItemFactory<T> factory = new OutItemFactory<>();
        boolean ok = false;
        try {
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new StreamAdapters.Out(outStream), 65536), StandardCharsets.UTF_8);
            zos.setLevel(m_level);
            byte[] buffer = new byte[65536];
            long completed = 0;
            for (int index = 0; index < numberOfItems; index++) {
                T info = callback.getItemInformation(index, factory);
                if (!(info instanceof OutItem) || ((OutItem) info).m_path == null)
                    throw new SevenZipException("No path for item " + index);
                OutItem item = (OutItem) info;
                boolean isDir = Boolean.TRUE.equals(item.m_isDir);
                String path = item.m_path.replace('\\', '/');
                while (path.startsWith("/"))
                    path = path.substring(1);
                if (isDir && !path.endsWith("/"))
                    path += "/";

                zos.putNextEntry(new ZipEntry(path));
                if (!isDir) {
                    ISequentialInStream in = callback.getStream(index);
                    if (in != null) {
                        try {
                            int count;
                            while ((count = in.read(buffer)) > 0) {
                                zos.write(buffer, 0, count);
                                completed += count;
                                callback.setCompleted(completed);
                            }
                        } finally {
                            if (in instanceof Closeable)
                                ((Closeable) in).close();
                        }
                    }
                }
                zos.closeEntry();
            }
            zos.finish();
            zos.flush();
            ok = true;
        } catch (IOException e) {
            throw StreamAdapters.unwrap(e);
        } finally {
            callback.setOperationResult(ok);
        }
    }

    /** Nothing to release: the caller owns the output stream. */
    @Override
    public void close() throws IOException {
    }
}
