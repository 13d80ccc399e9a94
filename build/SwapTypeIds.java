/*
 * Rewrites a resource archive in memory and then the generated Java sources, exchanging resource
 * type ids 0x7f01 and 0x7f02 wherever they occur. main reads each zip entry, passes resources.arsc
 * to table and binary XML to xml, and writes every entry back. Both walkers step through
 * little-endian chunks using each chunk's own size field, and they patch ids in place through
 * swapAt and swapValue. In the table the type chunks' id bytes and the first two type names are
 * exchanged as well, so names and ids stay matched.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * aapt v1 always gives attr the type id 1, while AnimIds holds the anim ids at type 1. public.xml pins
 * the anim resources at type 2; this step swaps the type ids 1 and 2 throughout an aapt package
 * (resources.arsc and its compiled XML files) and in the generated R.java files.
 * Usage: java build/SwapTypeIds.java target/notepadmini.ap_ target/generated-sources/r
 */
public class SwapTypeIds {
    /**
     * Only the top 16 bits (package byte plus type byte) are tested. For example, 0x7f010003
     * becomes 0x7f020003 and 0x7f020005 becomes 0x7f010005, while ids of other packages or types,
     * such as 0x01010000, pass through unchanged. Applying it twice gives back the input.
     */
    static int swap(int id) {
        int type = id >>> 16;
        return type == 0x7f01 ? id + 0x10000 : type == 0x7f02 ? id - 0x10000 : id;
    }

    static void swapAt(ByteBuffer b, int at) {
        b.putInt(at, swap(b.getInt(at)));
    }

    /** A Res_value (size, res0, dataType, data): only references and attribute references hold ids. */
    static void swapValue(ByteBuffer b, int at) {
        // The type byte at offset 3 is read signed, which is harmless since only small codes are
        // compared. For the listed types the 32-bit word at offset 4 is an id; every other type
        // keeps its data untouched.
        int dataType = b.get(at + 3);
        if (dataType == 1 || dataType == 2 || dataType == 7 || dataType == 8)
            swapAt(b, at + 4);
    }

    /**
     * Masking keeps sizes and counts above 0x7fff from turning negative when later used as offsets
     * or loop bounds.
     */
    static int u16(ByteBuffer b, int at) {
        return b.getShort(at) & 0xffff;
    }

    static void table(ByteBuffer b) {
        // Starts after the table header, whose header size sits at offset 2, and advances by each
        // chunk's 32-bit total size at offset 4. Only package chunks (0x0200) are edited; the
        // global value string pool is skipped.
        for (int pos = u16(b, 2); pos < b.limit(); pos += b.getInt(pos + 4))
            if (u16(b, pos) == 0x0200)
                tablePackage(b, pos, pos + b.getInt(pos + 4));
    }

    static void tablePackage(ByteBuffer b, int start, int end) {
        // a type's id is its name's index in the type string pool plus one
        int typeStrings = start + b.getInt(start + 268);
        int offsets = typeStrings + u16(b, typeStrings + 2);
        // Exchanging the first two string offsets swaps the names at indexes 0 and 1, so the name
        // that belonged to type 1 now belongs to type 2, matching the id bytes swapped below.
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 4));
        b.putInt(offsets + 4, first);
        // Child chunks start after the package header; type (0x0201) and type spec (0x0202) chunks
        // both carry their type id byte at offset 8.
        for (int pos = start + u16(b, start + 2); pos < end; pos += b.getInt(pos + 4)) {
            int chunkType = u16(b, pos);
            if (chunkType != 0x0201 && chunkType != 0x0202)
                continue;
            int id = b.get(pos + 8);
            // 3 - id maps 1 to 2 and 2 to 1; all other ids are left alone.
            if (id == 1 || id == 2)
                b.put(pos + 8, (byte) (3 - id));
            // Type spec chunks hold only per-entry flags, so they have no values to patch.
            if (chunkType == 0x0202)
                continue;
            int entries = pos + b.getInt(pos + 16);
            // entryCount is at +12 and entriesStart at +16, both relative to the chunk; the
            // per-entry offset array follows the chunk header.
            for (int i = 0; i < b.getInt(pos + 12); i++) {
                int offset = b.getInt(pos + u16(b, pos + 2) + 4 * i);
                // An offset of -1 marks an entry that is absent in this configuration.
                if (offset == -1)
                    continue;
                int entry = entries + offset;
                int map = entry + u16(b, entry);
                // When flag bit 1 is clear the entry is simple, and its single value starts right
                // after the entry header, whose size is its first u16.
                if ((u16(b, entry + 2) & 1) == 0) {
                    swapValue(b, map);
                    continue;
                }
                // A complex entry holds a parent id at +8 and a map count at +12. Each map item is
                // a 4-byte attribute name id followed by an 8-byte value, which is why map
                // advances by 12.
                swapAt(b, entry + 8);
                for (int m = 0; m < b.getInt(entry + 12); m++, map += 12) {
                    swapAt(b, map);
                    swapValue(b, map + 4);
                }
            }
        }
    }

    static void xml(ByteBuffer b) {
        // Resource map chunks (0x0180) are plain arrays of attribute ids, each swapped.
        // Start-element chunks (0x0102) patch every attribute's typed value, and CDATA chunks
        // (0x0104) patch their one typed value at body + 4.
        for (int pos = u16(b, 2); pos < b.limit(); pos += b.getInt(pos + 4)) {
            int chunkType = u16(b, pos), body = pos + u16(b, pos + 2);
            if (chunkType == 0x0180) {
                for (int at = body; at < pos + b.getInt(pos + 4); at += 4)
                    swapAt(b, at);
            } else if (chunkType == 0x0102) {
                // In the attribute extension, attributeStart is at +8, attributeSize at +10 and
                // attributeCount at +12. Each attribute's typed value lies 12 bytes in, after its
                // namespace, name and raw value.
                for (int i = 0; i < u16(b, body + 12); i++)
                    swapValue(b, body + u16(b, body + 8) + i * u16(b, body + 10) + 12);
            } else if (chunkType == 0x0104) {
                swapValue(b, body + 4);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Path apk = Paths.get(args[0]);
        // The new archive is collected in memory because the source file is still open for
        // reading; it replaces the file only after both streams close.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(entry).readAllBytes();
                // The buffer wraps data itself, so edits made through b are the bytes written out
                // below.
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc"))
                    table(b);
                else if (entry.getName().endsWith(".xml") && data.length > 8 && b.getShort(0) == 3)
                    xml(b);
                ZipEntry copy = new ZipEntry(entry.getName());
                // ZipOutputStream defaults to DEFLATED and requires a STORED entry's size and CRC
                // before putNextEntry. These are computed from the patched bytes, and every other
                // entry is deflated afresh.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zipOut.putNextEntry(copy);
                zipOut.write(data);
                zipOut.closeEntry();
            }
        }
        Files.write(apk, out.toByteArray());

        // Swaps the digit after 0x7f0 in hex literals, so 0x7f010004 becomes 0x7f020004 and back.
        // The pattern is case-sensitive, so only a lowercase 0x7f prefix matches.
        Pattern literal = Pattern.compile("0x7f0([12])");
        List<Path> sources;
        try (Stream<Path> files = Files.walk(Paths.get(args[1]))) {
            // All .java paths under the second argument are gathered first; the walk stream closes
            // before any file is rewritten.
            sources = files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            String text = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
            text = literal.matcher(text).replaceAll(m -> "0x7f0" + (3 - Integer.parseInt(m.group(1))));
            Files.write(source, text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
