/*
 * ResourceBuilder: builds the game's binary class-path resources from the text sources here.
 *
 *   java src/main/res/ResourceBuilder.java src/main/res target/classes
 *
 * Reads i.txt (tables), sprites.txt (sprite sizes), l.txt (strings) and b.txt (award goals and
 * levels) from the first folder and writes i, l, p, g0..g5, s, b0 and b1 into the second.
 * The art and sound it makes are blank placeholders: every sprite is one flat-colour rectangle
 * and every sound clip is a silent 1 s MIDI file.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class ResourceBuilder {
    /**
     * These three arrays go into "i" in this order, big-endian: 1046 bytes, 730 shorts and 226
     * ints, 3410 bytes in all.
     */
    static byte[] glyphData = new byte[1046];
    static short[] dataTable = new short[730];
    static int[] blockOffsets = new int[226];
    static Path src, out;

    public static void main(String[] args) throws IOException {
        src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        // readTables must run first, because buildSounds reads clip types from glyphData and
        // buildStrings reads string indexes from dataTable. Entries the builders set afterwards
        // replace what i.txt gave.
        readTables();
        buildSprites();
        buildSounds();
        buildStrings();
        buildBlocks();
        // "i" is written last, once every builder has filled its dataTable and blockOffsets
        // entries.
        try (DataOutputStream o = open("i")) {
            o.write(glyphData);
            for (short v : dataTable) o.writeShort(v);
            for (int v : blockOffsets) o.writeInt(v);
        }
    }

    // i.txt: lines "TABLE START: v v v ..."
    static void readTables() throws IOException {
        Set<String> seen = new HashSet<>();
        for (String line : data("i.txt")) {
            // Only the first colon splits. The numbers after START fill consecutive indexes, so
            // "dataTable 10: 5 6" sets entries 10 and 11.
            String[] part = line.split(":", 2);
            String[] head = part[0].trim().split("\\s+");
            int at = Integer.parseInt(head[1]);
            for (String token : part[1].trim().split("\\s+")) {
                int v = Integer.parseInt(token);
                // Each table index may be set only once in the whole file, even from different
                // lines.
                if (!seen.add(head[0] + at)) fail("i.txt: " + head[0] + " " + at + " set twice");
                // A value must fit the element type: -128..127 for glyphData, -32768..32767 for
                // dataTable. An index past the array end throws instead.
                if (head[0].equals("glyphData") && v == (byte) v) glyphData[at] = (byte) v;
                else if (head[0].equals("dataTable") && v == (short) v) dataTable[at] = (short) v;
                else fail("i.txt: bad entry " + head[0] + " " + at + " = " + v);
                at++;
            }
        }
    }

    // sprites.txt: "FIRST LAST GROUP W H RRGGBB [vN ...] [dots]"; writes "p" and "g0".."g5"
    static void buildSprites() throws IOException {
        int[][] sprite = new int[187][];       // group, w, h, palette index, dots, transforms...
        List<Integer> palette = new ArrayList<>();
        for (String line : data("sprites.txt")) {
            String[] t = line.split("\\s+");
            int rgb = Integer.parseInt(t[5], 16);
            // Converts 8-8-8 RGB to 5-6-5, so 0xFF8040 becomes 0xF800 | 0x0400 | 0x0008 = 0xFC08.
            // Colours that are equal after this rounding share one palette entry.
            int c565 = (rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x001F);
            if (!palette.contains(c565)) palette.add(c565);
            // The palette index is the list position plus one, because pixel value 0 is
            // transparent.
            List<Integer> info = new ArrayList<>(List.of(Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                    Integer.parseInt(t[4]), palette.indexOf(c565) + 1, 0));
            for (int k = 6; k < t.length; k++) {
                // "dots" makes every pixel with an odd x + y transparent, which gives a
                // checkerboard.
                if (t[k].equals("dots")) info.set(4, 1);
                else if (t[k].matches("v[1-7]")) info.add(t[k].charAt(1) - '0');
                else fail("sprites.txt: bad token " + t[k]);
            }
            // FIRST..LAST is inclusive, and every id in it gets its own copy of the same entry.
            for (int id = Integer.parseInt(t[0]); id <= Integer.parseInt(t[1]); id++) {
                if (sprite[id] != null) fail("sprites.txt: sprite " + id + " given twice");
                sprite[id] = info.stream().mapToInt(Integer::intValue).toArray();
            }
        }
        // Counting transparent entry 0, the count byte then holds at most 255.
        if (palette.size() > 254) fail("sprites.txt: more than 254 colours");
        try (DataOutputStream o = open("p")) {
            o.writeByte(1);                       // one palette; entry 0 is transparent
            o.writeByte(palette.size() + 1);
            for (int c : palette) o.writeShort(c);
        }
        // Slots are numbered across g0..g5 in group order. Each sprite takes one slot for itself
        // and one per variant, so "v1 v3" costs three. dataTable[328 + g] holds the group's first
        // slot, dataTable[335 + id] the sprite's slot and dataTable[334] the total.
        int slot = 0;
        for (int g = 0; g < 6; g++) {
            dataTable[328 + g] = (short) slot;
            try (DataOutputStream o = open("g" + g)) {
                for (int id = 0; id < 187; id++) {
                    int[] s = sprite[id];
                    // fail always throws, so s is never read when null. A gap in the ids stops the
                    // build during group 0's pass.
                    if (s == null) fail("sprites.txt: sprite " + id + " missing");
                    if (s[0] != g) continue;
                    dataTable[335 + id] = (short) slot;
                    o.writeShort(s[1]);
                    o.writeShort(s[2]);
                    o.writeByte(0);               // palette 0
                    // One palette byte per pixel, row by row.
                    for (int y = 0; y < s[2]; y++)
                        for (int x = 0; x < s[1]; x++)
                            o.writeByte(s[4] == 1 && ((x + y) & 1) == 1 ? 0 : s[3]);
                    o.writeByte(s.length - 5);    // number of transformed variants
                    for (int k = 5; k < s.length; k++) o.writeByte(s[k]);
                    slot += 1 + s.length - 5;
                }
            }
        }
        dataTable[334] = (short) slot;
        if (slot > 219) fail("sprites.txt: " + slot + " slots, the game has 219");
    }

    // "s": clips in index order; type 0 takes no bytes, type 1 is a silent 1 s MIDI file
    static void buildSounds() throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int clip = 0; clip < 13; clip++) {
            // A type-0 clip takes no bytes, so its offset equals the next clip's offset.
            blockOffsets[4 + clip] = s.size();
            int type = glyphData[775 + clip];
            if (type == 0) continue;
            if (type != 1) fail("clip " + clip + ": only types 0 and 1 (MIDI) can be made");
            // 27 bytes: a 14-byte header, then an 8-byte track header over 5 event bytes. 0x81
            // 0x40 is the variable-length delta 1*128 + 64 = 192.
            byte[] midi = {
                'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,  // format 0, one track, 96 ticks a beat
                'M', 'T', 'r', 'k', 0, 0, 0, 5,
                (byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0};         // end of track after 192 ticks: 1 s at 120 bpm
            blockOffsets[17 + clip] = 1000;
            blockOffsets[30 + clip] = midi.length;
            s.writeBytes(midi);
        }
        Files.write(out.resolve("s"), s.toByteArray());
    }

    // l.txt: "INDEX<TAB>TEXT" for 0..146 in order; "l" = writeUTF records in index order
    static void buildStrings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        int next = 0;
        // Read directly rather than through data(), so '#' and spaces inside a string's text
        // survive. Only lines that begin with '#' are comments.
        for (String line : Files.readAllLines(src.resolve("l.txt"), StandardCharsets.UTF_8)) {
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            // Indexes must run 0, 1, 2 ... with no gaps. A line with no tab stands for an empty
            // string.
            if (Integer.parseInt((tab < 0 ? line : line.substring(0, tab)).trim()) != next)
                fail("l.txt: expected string " + next + ": " + line);
            // blockOffsets[0..3] get the byte offset in "l" of the strings that
            // dataTable[323..326] name. Each record is a 2-byte length plus modified UTF-8, so
            // after "Hi" the next record starts at 4.
            for (int g = 0; g < 4; g++) if (dataTable[323 + g] == next) blockOffsets[g] = o.size();
            o.writeUTF(unescape(tab < 0 ? "" : line.substring(tab + 1)));
            next++;
        }
        if (next != 147) fail("l.txt: " + next + " strings, the game has 147");
        Files.write(out.resolve("l"), bytes.toByteArray());
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            char e = i + 1 < s.length() ? s.charAt(++i) : ' ';
            if (e == 'n') b.append('\n');
            else if (e == '\\') b.append('\\');
            else if (e == 'u' && i + 4 < s.length()) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else fail("l.txt: bad escape in " + s);
        }
        return b.toString();
    }

    // b.txt: "goals:" line, then 60 levels; writes "b0" (12 goals) and "b1" (60 x 140 bytes)
    static void buildBlocks() throws IOException {
        Iterator<String> in = data("b.txt").iterator();
        String goals = in.next();
        if (!goals.startsWith("goals:")) fail("b.txt: first line must be goals:");
        try (DataOutputStream o = open("b0")) {
            for (int v : ints(goals.substring(6), 12)) o.writeInt(v);
        }
        // b0 holds 12 ints, 48 bytes.
        blockOffsets[43] = 0; blockOffsets[44] = 0; blockOffsets[45] = 48;
        byte[] levels = new byte[60 * 140];
        for (int l = 0; l < 60; l++) {
            String head = in.next();
            if (!head.equals("level " + (l + 1))) fail("b.txt: expected level " + (l + 1) + ": " + head);
            int[] rec = new int[140];
            // A record holds 3 numbers at 0..2, leaves index 3 at 0, then has 17 rows of 8 at
            // 4..139. Every value must fit a signed byte.
            System.arraycopy(ints(in.next(), 3), 0, rec, 0, 3);
            for (int r = 0; r < 17; r++) System.arraycopy(ints(in.next(), 8), 0, rec, 4 + 8 * r, 8);
            for (int i = 0; i < 140; i++) {
                if (rec[i] != (byte) rec[i]) fail("b.txt: level " + (l + 1) + ": value " + rec[i]);
                levels[140 * l + i] = (byte) rec[i];
            }
            // Each level repeats the three-entry pattern of 43..45: 1, its offset in b1, then 140.
            // Level 60 ends at entry 225, the last of the 226.
            blockOffsets[46 + 3 * l] = 1;
            blockOffsets[47 + 3 * l] = 140 * l;
            blockOffsets[48 + 3 * l] = 140;
        }
        if (in.hasNext()) fail("b.txt: extra line " + in.next());
        Files.write(out.resolve("b1"), levels);
    }

    static int[] ints(String line, int count) {
        String[] t = line.trim().split("\\s+");
        if (t.length != count) fail("b.txt: expected " + count + " numbers: " + line);
        return Arrays.stream(t).mapToInt(Integer::parseInt).toArray();
    }

    // lines without "#" comments, trimmed, blank lines dropped
    static List<String> data(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve(file), StandardCharsets.UTF_8)) {
            // '#' anywhere starts a comment, so no value in these files can contain one.
            int hash = line.indexOf('#');
            line = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (!line.isEmpty()) lines.add(line);
        }
        return lines;
    }

    /**
     * The stream is buffered, so bytes reach the file only when it is closed. Every caller uses
     * try-with-resources.
     */
    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(out.resolve(name))));
    }

    /**
     * The exception is unchecked, so methods without a throws clause, such as unescape, can call
     * this.
     */
    static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
