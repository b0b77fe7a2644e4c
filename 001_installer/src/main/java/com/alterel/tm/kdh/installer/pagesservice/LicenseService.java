/*
 * Reads a client ID from a license file by parsing it as a tree of tag-length-value records and
 * following a fixed path of tag IDs. getClientIdFromLicenseFile loads the file into memory and
 * builds the root LicenseTag, whose constructor recursively parses all sub-tags. findTag then
 * walks the path, and the first content byte of the tag it finds is taken as an unsigned number.
 */
package com.alterel.tm.kdh.installer.pagesservice;

import com.alterel.tm.kdh.installer.MainFrame;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseService {

    private static Logger logger = LoggerFactory.getLogger(LicenseService.class);

    public static int getClientIdFromLicenseFile(final String filePathStr) throws Exception {
        // -1 is returned when no path is given or the tag path is absent from the file.
        int clientId = -1;

        // Try to load license file to retrieve client ID
        if ((filePathStr != null) && !filePathStr.trim().isEmpty()) {
            final Path licenceFilePath = Paths.get(filePathStr);
            if (Files.notExists(licenceFilePath)) {
                throw new Exception(String.format(MainFrame.resources.getString("msg.file_not_exists"), licenceFilePath.toAbsolutePath().toString()));
            }
            try (FileInputStream fin = new FileInputStream(
                    licenceFilePath.toFile())) {
                byte[] licenseFileData = new byte[fin.available()];
                fin.read(licenseFileData);
                final LicenseTag licenseTag = new LicenseTag(licenseFileData,
                        0, licenseFileData.length);
                // The client ID sits in the leaf reached through tags E0, then 07, then 8A.
                final LicenseTag kdhTag = licenseTag.findTag(new int[]{0xE0, 0x07, 0x8A}); // Find KdH code
                // Only the first content byte is used, read unsigned, so the ID ranges from 0 to
                // 255; an empty content array throws and ends up in the catch below.
                if (kdhTag != null) clientId = kdhTag.getContent()[0] & 0xFF;
            } catch (Exception e) {
                // Any read or parse failure is reported with the localized corrupted-license
                // message plus the cause text.
                throw new Exception(String.format(MainFrame.resources.getString("msg.corrupted_license"), e.getMessage()));
            }
        }
        return clientId;
    }

    /**
     * One parsed record: a one-byte ID, a BER-style length, then either raw content or nested
     * records, all parsed eagerly in the constructor.
     */
    private static class LicenseTag {
        private int id;
        private byte[] content;
        private List<LicenseTag> subtags;
        /**
         * The parent adds this to its own offset to step to the next sibling.
         */
        private int tagTotalLength; // including all sub-tags

        public LicenseTag(final byte[] data, final int ofs, final int size) {
            // get tag ID
            id = data[ofs] & 0xFF;
            // size is the number of bytes left from ofs; a record needs at least its ID and length
            // bytes.
            if (size < 2) throw new IllegalArgumentException(
                    "/" + id + ": Not enough data");

            // get field length (BER encoding)
            int len = data[ofs + 1] & 0xFF;
            int dataPos = 2;
            // In the long form, the first length byte minus 0x80 gives how many length bytes
            // follow, at most 2. For example, 0x82 0x01 0x2C gives nBytes 2, len 300, and data
            // starts at offset 4. The byte 0x80 itself is taken as a plain length of 128.
            if (len > 0x80) {
                int nBytes = len & 0x7F;
                if (nBytes > 2) throw new IllegalArgumentException(
                        "/" + id + ": Incorrect tag length size: " + nBytes);
                len = 0;
                for (int i = 0; i < nBytes; i++) {
                    len <<= 8;
                    len |= data[ofs + 2 + i] & 0xFF;
                }
                dataPos += nBytes;
            }
            // The skipped bytes count in dataPos, so they take part in the size check and the
            // total length.
            if (id == 0xD0) dataPos += 10; // skip 10 extra header bytes

            if (size < len + dataPos) throw new IllegalArgumentException(
                    "/" + id + ": Not enough data. Expected: " + (len + dataPos) + ", actual: " + size);

            // A record is nested when bit 0x80 is set, except for C0, C1 and 82 to 8B, or when its
            // ID is 07; && binds tighter than ||, so 07 qualifies on its own. On the client-ID
            // path, E0 and 07 are nested and 8A is a leaf.
            if (((id & 0x80) != 0) && (id != 0xC0) && (id != 0xC1) // subtag flag, except
                    && ((id < 0x82) || (id > 0x8B)) || (id == 0x07)) {
                subtags = new ArrayList<>();
                tagTotalLength = dataPos;
                while (dataPos < len) {
                    try {
                        // Children are parsed back to back, each starting right after the previous
                        // child's total length.
                        final LicenseTag t = new LicenseTag(data, ofs + dataPos, size - dataPos);
                        tagTotalLength += t.tagTotalLength;
                        dataPos += t.tagTotalLength;
                        subtags.add(t);
                    } catch (IllegalArgumentException e) {
                        // The parent ID is prefixed to the child's message, so errors read as a
                        // path, e.g. "/224/7: Not enough data".
                        throw new IllegalArgumentException("/" + id + e.getMessage());
                    }
                }
            } else {
                // Leaf content is copied out of the file buffer.
                content = Arrays.copyOfRange(data, ofs + dataPos, ofs + dataPos + len);
                tagTotalLength = len + dataPos;
            }
        }

        public byte[] getContent() {
            return content;
        }

        /**
         * Walks one path element per level, descending into the first child with a matching ID. An
         * empty path returns this tag, while a leaf or an unmatched ID returns null.
         */
        public LicenseTag findTag(final int[] path) {
            if (path.length == 0) return this;
            if (subtags == null) return null;
            for (final LicenseTag t : subtags) {
                if (t.id == path[0]) {
                    return t.findTag(Arrays.copyOfRange(path, 1, path.length));
                }
            }
            return null;
        }
    }
}
