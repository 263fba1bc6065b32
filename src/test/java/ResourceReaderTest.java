/*
 * Builds a one-file pack in memory holding a raw entry, an LZMA entry and an empty entry, then
 * writes it to a temporary directory. It then calls openResource, readResource for each index and
 * closeResource on a Midlet rooted there. Both non-empty entries must come back as PLAIN, so one
 * source checks both payload forms.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;

public class ResourceReaderTest {
    static final byte[] PLAIN = ("GloftDRV5 pack entry, LZMA-compressed: "
            + "road road road road road road road road road road road road road road road road road road road road ").getBytes();
    // PLAIN as an LZMA-alone stream with its real size in the header (python: lzma.FORMAT_ALONE)
    static final byte[] LZMA = {93, 0, 0, -128, 0, -117, 0, 0, 0, 0, 0, 0, 0, 0, 35, -101, 9, -26, 123, -5, 42, 81, 24, 4, 14,
            85, -69, 74, 82, -56, -67, 4, -81, -53, -103, 86, 119, -70, 85, 53, 55, -69, 119, -53, -80, 22, -33, -71, 56, -5,
            -64, -126, 40, -113, -73, 4, -22, -74, 51, 96, -54, -82, -126, -113, -1, -2, -77, -48, 0};

    // One-file pack: u16 entries, u16 files, u16 first entry, u32 offsets (absolute), then flag byte + payload.
    static byte[] pack(byte[]... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The three u16 fields take 6 bytes and the n+1 offsets take 4n+4, so three entries start
        // at byte 22.
        int pos = 10 + 4 * entries.length;
        int[] offsets = new int[entries.length + 1];
        for (int i = 0; i < entries.length; i++) {
            offsets[i] = pos;
            pos += entries[i].length;
        }
        // The extra end offset lets each entry's length be the next offset minus its own, which
        // gives zero for a trailing empty entry.
        offsets[entries.length] = pos;
        writeLE(bytes, entries.length, 2);
        writeLE(bytes, 1, 2);
        writeLE(bytes, 0, 2);
        for (int off : offsets) writeLE(bytes, off, 4);
        for (byte[] e : entries) bytes.write(e);
        return bytes.toByteArray();
    }

    static void writeLE(ByteArrayOutputStream out, int v, int n) {
        // Bytes are written low first, and write keeps only the low 8 bits, so 22 with n=4 gives
        // 22, 0, 0, 0.
        for (int i = 0; i < n; i++) out.write(v >> (8 * i));
    }

    static byte[] entry(int flag, byte[] payload) {
        byte[] e = new byte[payload.length + 1];
        // The test pairs flag 0 with the raw payload and 0x7F with the LZMA stream.
        e[0] = (byte) flag;
        System.arraycopy(payload, 0, e, 1, payload.length);
        return e;
    }

    @Test
    public void readsRawAndLzmaEntriesOfAPack() throws Exception {
        File root = Files.createTempDirectory("packs").toFile();
        try (FileOutputStream out = new FileOutputStream(new File(root, "testpack"))) {
            // The third entry has no flag byte at all, and readResource must return a zero-length
            // array for it.
            out.write(pack(entry(0, PLAIN), entry(0x7F, LZMA), new byte[0]));
        }
        Midlet game = new Midlet(root);
        game.call("openResource", "/testpack");
        assertArrayEquals(PLAIN, (byte[]) game.call("readResource", 0));
        assertArrayEquals(PLAIN, (byte[]) game.call("readResource", 1));
        assertEquals(0, ((byte[]) game.call("readResource", 2)).length);
        game.call("closeResource");
    }
}
