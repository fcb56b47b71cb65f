/*
 * Stand-in for the 7-Zip archive binding (org.videolan.zip), which can't be had: built on
 * java.util.zip. ZIP (and APK) and single .gz files only; other formats, passwords and volumes
 * throw SevenZipException.
 */
package org.videolan.zip;

import org.videolan.zip.impl.InArchiveGzip;
import org.videolan.zip.impl.InArchiveZip;
import org.videolan.zip.impl.OutArchiveZip;

public final class SevenZip {
    private SevenZip() {
    }

    /** Opens a ZIP or .gz archive; format null detects it from the first bytes. */
    public static IInArchive openInArchive(ArchiveFormat archiveFormat, IInStream inStream) throws SevenZipException {
        return openInArchive(archiveFormat, inStream, null);
    }

    public static IInArchive openInArchive(ArchiveFormat archiveFormat, IInStream inStream,
                                           IArchiveOpenCallback archiveOpenCallback) throws SevenZipException {
        if (inStream == null)
            throw new SevenZipException("No archive stream");

        if (archiveFormat == null) {
            byte[] magic = new byte[4];
            inStream.seek(0, IInStream.SEEK_SET);
            int count = InArchiveZip.readFully(inStream, magic);
            if (count >= 4 && magic[0] == 'P' && magic[1] == 'K' && (magic[2] == 3 || magic[2] == 5))
                archiveFormat = ArchiveFormat.ZIP;
            else if (count >= 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b)
                archiveFormat = ArchiveFormat.GZIP;
            else
                throw new SevenZipException("Archive format not supported (only ZIP and GZIP)");
        }

        IInArchive archive = (archiveFormat == ArchiveFormat.ZIP) ? new InArchiveZip(inStream) : new InArchiveGzip(inStream);
        if (archiveOpenCallback != null)
            archiveOpenCallback.setCompleted((long) archive.getNumberOfItems(), null);
        return archive;
    }

    /** A ZIP writer (deflate, no password). */
    public static IOutCreateArchiveZip openOutArchiveZip() throws SevenZipException {
        return new OutArchiveZip();
    }
}
