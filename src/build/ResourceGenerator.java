/*
 * Reads assets.txt from the input directory and, for each line that is neither blank nor starting
 * with #, writes one generated resource into the output directory, choosing the generator by the
 * first word. Placeholder PNGs go through ImageIO, and silent WAV files are built byte by byte.
 * Run-length frames, bitmap fonts and Huffman-coded string tables all go through the MSB-first
 * Bits writer. A font is a glyph index block followed by glyph sheets written with frame. A
 * strings line builds one code tree from every table it names before any table is encoded, because
 * the codes depend on the combined character counts.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import javax.imageio.ImageIO;

/**
 * Build step: makes the MIDlet's binary resources from the readable sources in src/main/assets.
 * assets.txt lists each resource; the string tables are one text per line. The outputs are in the
 * formats the program's own readers take (StringTable, Loader, IndexedImage); nothing here decodes
 * them.
 *
 * Usage: java ResourceGenerator.java <assets dir> <output dir>
 */
public class ResourceGenerator {

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Fields are split on runs of whitespace: f[1] is always the output file name, and later
        // fields depend on the kind.
        for (String line : Files.readAllLines(new File(in, "assets.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            // A blank line trims to "", and splitting that gives one empty field, so this test
            // skips it.
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            File target = new File(out, f[1]);
            switch (f[0]) {
                case "image":
                    // Any fifth field, whatever it says, makes the image opaque.
                    image(target, Integer.parseInt(f[2]), Integer.parseInt(f[3]), f.length > 4);
                    break;
                case "rle":
                    write(target, blankFrame(Integer.parseInt(f[2]), Integer.parseInt(f[3])));
                    break;
                case "font":
                    write(target, font(Integer.parseInt(f[2])));
                    break;
                case "sound":
                    write(target, silence(Integer.parseInt(f[2])));
                    break;
                case "strings":
                    strings(in, out, f);
                    break;
                default:
                    throw new IOException("unknown kind: " + line);
            }
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }

    /** A blank placeholder: fully transparent, or black when it must cover what lies behind it. */
    private static void image(File file, int width, int height, boolean opaque) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (opaque) {
            Graphics2D g = image.createGraphics();
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        ImageIO.write(image, "png", file);
    }

    /** Silent 8-bit mono PCM WAV of the given length. */
    private static byte[] silence(int millis) {
        // The rate is 8000 samples per second, and the division floors, so 250 ms gives 2000
        // samples and 1 ms gives 8.
        int samples = 8000 * millis / 1000;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size is the bytes after this field: "WAVE" (4), the fmt chunk (8 + 16) and the
        // data header (8) make 36, plus one byte per 8-bit mono sample.
        littleEndian(wav, 36 + samples, 4);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        littleEndian(wav, 16, 4);
        // The fmt fields, in order, are PCM format 1, one channel, 8000 Hz, a byte rate of 8000
        // (one byte per sample), a block align of 1 and 8 bits per sample.
        littleEndian(wav, 1, 2);
        littleEndian(wav, 1, 2);
        littleEndian(wav, 8000, 4);
        littleEndian(wav, 8000, 4);
        littleEndian(wav, 1, 2);
        littleEndian(wav, 8, 2);
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        littleEndian(wav, samples, 4);
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM samples are unsigned, so 128 is the midpoint, which is silence.
            wav.write(128);
        }
        return wav.toByteArray();
    }

    private static void littleEndian(ByteArrayOutputStream stream, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Shifts bind tighter than &, so this is (value >> 8*i) & 0xff, lowest byte first;
            // 2036 over 4 bytes gives F4 07 00 00.
            stream.write(value >> 8 * i & 0xff);
        }
    }

    /** MSB-first bit writer, the mirror of the program's BitReader. */
    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * current holds the bits not yet flushed, and count (0 to 7) is how many of them there
         * are.
         */
        private int current;
        private int count;

        void write(int value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                // Bits are taken from bit width-1 down to bit 0, so write(5, 3) appends 1, 0, 1;
                // bits above width are dropped.
                current = current << 1 | value >> i & 1;
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        /**
         * Pads with zero bits up to the next byte boundary, and adds nothing when already aligned.
         */
        void align() {
            while (count != 0) {
                write(0, 1);
            }
        }

        byte[] toByteArray() {
            // Without this padding a trailing partial byte would be lost. It changes the writer's
            // state, so later writes start a new byte.
            align();
            return bytes.toByteArray();
        }
    }

    /** Smallest b >= 1 with 1 << b >= n, as BitReader.bitsFor. */
    private static int bitsFor(int n) {
        // Starting at 1 means n = 1 or 2 gives 1 bit, n = 3 or 4 gives 2, and n = 5 gives 3.
        int bits = 1;
        while (1 << bits < n) {
            bits++;
        }
        return bits;
    }

    /** Bits that hold the value itself. */
    private static int widthOf(int value) {
        // Zero still takes one bit; 127 gives 7 and 128 gives 8.
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(value));
    }

    /**
     * One run-length frame: format byte, size bytes, palette of (r, g, b) triples at 8 bits, then
     * each row as repeat runs (flag 1, count, index) and literal runs (flag 0, count, indices),
     * adding up to exactly the width.
     */
    private static void frame(Bits bits, int[][] palette, int[][] pixels) {
        int height = pixels.length;
        int width = pixels[0].length;
        bits.write(1, 8);
        // Sizes under 256 take one byte. Larger ones write a 0 byte and then 16 bits.
        size(bits, width);
        size(bits, height);
        bits.write(palette.length & 0xff, 8);
        // 8 is the number of bits per palette component written just below.
        bits.write(8, 4);
        for (int[] color : palette) {
            bits.write(color[0], 8);
            bits.write(color[1], 8);
            bits.write(color[2], 8);
        }
        int runBits = 5;
        int maxRun = (1 << runBits) - 1;
        // The same 5-bit width is written twice, once for repeat runs and once for literal runs,
        // so no run is longer than 31.
        bits.write(runBits, 3);
        bits.write(runBits, 3);
        // With the font's 4-entry palette indices take 2 bits, and with a 1-entry palette they
        // take 1 bit.
        int indexBits = bitsFor(palette.length);
        for (int[] row : pixels) {
            int x = 0;
            while (x < width) {
                int run = 1;
                while (x + run < width && run < maxRun && row[x + run] == row[x]) {
                    run++;
                }
                // Three or more equal pixels become a repeat run. Shorter runs fall through and
                // are written as a literal run from the same x. For example, the row 0,0,0,0,1,2
                // becomes a repeat of 4 zeros and then a literal run holding 1, 2.
                if (run >= 3) {
                    bits.write(1, 1);
                    bits.write(run, runBits);
                    bits.write(row[x], indexBits);
                    x += run;
                    continue;
                }
                int start = x;
                int count = 0;
                while (x < width && count < maxRun) {
                    // A literal run stops where three equal pixels begin, so they can become a
                    // repeat run. The first pixel always passes this test, because fewer than
                    // three equal pixels start there, so count is at least 1.
                    if (x + 2 < width && row[x] == row[x + 1] && row[x] == row[x + 2]) {
                        break;
                    }
                    x++;
                    count++;
                }
                bits.write(0, 1);
                bits.write(count, runBits);
                for (int i = start; i < start + count; i++) {
                    bits.write(row[i], indexBits);
                }
            }
        }
        // Aligning at the end makes every frame start on a byte boundary when frames are written
        // one after another.
        bits.align();
    }

    private static void size(Bits bits, int value) {
        if (value < 256) {
            bits.write(value, 8);
        } else {
            bits.write(0, 8);
            bits.write(value, 16);
        }
    }

    /** A frame whose every pixel is palette entry 0, magenta, which the decoder leaves clear. */
    private static byte[] blankFrame(int width, int height) {
        Bits bits = new Bits();
        // A new int array is all zeros, so every pixel uses index 0.
        frame(bits, new int[][] {{255, 0, 255}}, new int[height][width]);
        return bits.toByteArray();
    }

    /**
     * A bitmap font for Loader.loadCustomFont, rendered from the standard bold sans-serif face.
     * Glyphs 32..126 sit side by side in frames at most 127 pixels wide; the palette's blue value
     * is the ink weight (magenta is clear).
     */
    private static byte[] font(int pointSize) {
        Font awtFont = new Font(Font.SANS_SERIF, Font.BOLD, pointSize);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        // A 1x1 image only serves to get a Graphics, which supplies metrics for the font.
        FontMetrics metrics = probe.createGraphics().getFontMetrics(awtFont);
        int lineHeight = metrics.getAscent() + metrics.getDescent();
        int first = 32;
        int last = 126;
        int count = last - first + 1;
        int[] glyphFrame = new int[count];
        int[] glyphX = new int[count];
        int[] glyphWidth = new int[count];
        List<Integer> frameWidths = new ArrayList<>();
        int x = 0;
        for (int i = 0; i < count; i++) {
            // Each glyph cell is the char's advance minus one pixel, but never less than 1.
            int w = Math.max(1, metrics.charWidth((char) (first + i)) - 1);
            // Glyphs fill a sheet left to right, and a glyph that would pass 127 starts a new
            // sheet. With 10-pixel glyphs, 12 fit (120), and the 13th would reach 130, so it opens
            // frame 1 at x = 0.
            if (x + w > 127) {
                frameWidths.add(x);
                x = 0;
            }
            glyphFrame[i] = frameWidths.size();
            glyphX[i] = x;
            glyphWidth[i] = w;
            x += w;
        }
        // The last sheet is never closed inside the loop, so its width is added here.
        frameWidths.add(x);
        int frames = frameWidths.size();

        Bits bits = new Bits();
        int widthBits = widthOf(127);
        int heightBits = widthOf(lineHeight);
        int glyphWidthBits = widthOf(127);
        bits.write(1, 8);
        bits.write(lineHeight, 8);
        bits.write(lineHeight, 8);
        bits.write(lineHeight, 8);
        bits.write(frames, 8);
        bits.write(widthBits, 4);
        bits.write(1, 4);
        bits.write(glyphWidthBits, 4);
        bits.write(heightBits, 4);
        bits.write(1, 4);
        bits.write(first, 8);
        bits.write(last, 8);
        for (int i = 0; i < count; i++) {
            bits.write(1, 1);
            // Each glyph record holds its frame index in bitsFor(frames) bits (1 bit when there is
            // a single frame), its x in 7 bits, its width and the line height, with single-bit
            // fields between them.
            bits.write(glyphFrame[i], bitsFor(frames));
            bits.write(glyphX[i], widthBits);
            bits.write(0, 1);
            bits.write(glyphWidth[i], glyphWidthBits);
            bits.write(lineHeight, heightBits);
            bits.write(0, 1);
        }
        bits.align();

        int[][] palette = {{255, 0, 255}, {0, 0, 85}, {0, 0, 170}, {0, 0, 255}};
        for (int f = 0; f < frames; f++) {
            BufferedImage sheet = new BufferedImage(frameWidths.get(f), lineHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = sheet.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(awtFont);
            g.setColor(Color.WHITE);
            for (int i = 0; i < count; i++) {
                if (glyphFrame[i] == f) {
                    // The clip keeps a glyph's overhang from drawing into the next glyph's cell.
                    g.setClip(glyphX[i], 0, glyphWidth[i], lineHeight);
                    g.drawString(String.valueOf((char) (first + i)), glyphX[i], metrics.getAscent());
                }
            }
            g.dispose();
            int[][] pixels = new int[lineHeight][sheet.getWidth()];
            for (int py = 0; py < lineHeight; py++) {
                for (int px = 0; px < sheet.getWidth(); px++) {
                    // White ink on black is read from the blue channel and rounded to a weight
                    // from 0 to 3. 0 gives 0, 200 gives (600+127)/255 = 2, and 255 gives 3, which
                    // picks the palette entries above.
                    pixels[py][px] = ((sheet.getRGB(px, py) & 0xff) * 3 + 127) / 255;
                }
            }
            // Sheets are written into the same stream after the aligned glyph table, one frame per
            // sheet.
            frame(bits, palette, pixels);
        }
        return bits.toByteArray();
    }

    /** A node of the code tree: a leaf holds a char, an inner node two subtrees. */
    private static final class Node implements Comparable<Node> {
        final int weight;
        /**
         * order breaks ties between equal weights, so the tree, and therefore every code, comes
         * out the same on every run.
         */
        final int order;
        final char symbol;
        final Node left;
        final Node right;

        Node(int weight, int order, char symbol, Node left, Node right) {
            this.weight = weight;
            this.order = order;
            this.symbol = symbol;
            this.left = left;
            this.right = right;
        }

        int size() {
            // A leaf counts as 1 and an inner node as 1 plus both subtrees, so a tree with n
            // leaves has 2n-1 nodes.
            return left == null ? 1 : 1 + left.size() + right.size();
        }

        public int compareTo(Node other) {
            return weight != other.weight ? Integer.compare(weight, other.weight) : Integer.compare(order, other.order);
        }
    }

    /**
     * "strings <lang> <table>..." writes /huffman_data_<lang>.dat, one code tree for all the
     * tables, and for each <name>_<lang>.txt a /<name>_<lang>.dat table: a 16-bit count, length
     * width and capacity width, each string's capacity and bit length, then the strings' codes,
     * each ended by the code of char 0.
     */
    private static void strings(File in, File out, String[] f) throws IOException {
        String lang = f[1];
        List<List<String>> tables = new ArrayList<>();
        int[] frequency = new int[65536];
        for (int t = 2; t < f.length; t++) {
            List<String> texts = Files.readAllLines(new File(in, f[t]).toPath(), StandardCharsets.UTF_8);
            tables.add(texts);
            for (String text : texts) {
                for (char c : text.toCharArray()) {
                    frequency[c]++;
                }
                // Each text counts one char 0, the terminator its code ends with.
                frequency[0]++;
            }
        }
        PriorityQueue<Node> queue = new PriorityQueue<>();
        int order = 0;
        // Leaves are queued in char order, so leaves get the lowest order values and inner nodes
        // come after them.
        for (int c = 0; c < frequency.length; c++) {
            if (frequency[c] > 0) {
                queue.add(new Node(frequency[c], order++, (char) c, null, null));
            }
        }
        // Repeatedly merging the two lightest nodes builds the code tree; a parent's left child is
        // the lighter node.
        while (queue.size() > 1) {
            Node a = queue.poll();
            Node b = queue.poll();
            queue.add(new Node(a.weight + b.weight, order++, '\0', a, b));
        }
        Node root = queue.poll();
        String[] codes = new String[65536];
        // writeTree writes both chars and left-subtree node counts in this width. Chars up to 'z'
        // (7 bits) with 60 leaves (119 nodes, 7 bits) give 7.
        int symbolBits = Math.max(widthOf(maxSymbol(root)), widthOf(root.size()));
        assign(root, "", codes);
        Bits tree = new Bits();
        tree.write(symbolBits, 10);
        writeTree(tree, root, symbolBits);
        write(new File(out, "huffman_data_" + lang + ".dat"), tree.toByteArray());

        for (int t = 0; t < tables.size(); t++) {
            List<String> texts = tables.get(t);
            // Starting at 1 keeps both widths at least 1 even when a table has no lines.
            int maxLength = 1;
            int maxWidth = 1;
            List<String> encoded = new ArrayList<>();
            for (String text : texts) {
                StringBuilder code = new StringBuilder();
                for (char c : text.toCharArray()) {
                    code.append(codes[c]);
                }
                code.append(codes[0]);
                encoded.add(code.toString());
                // A code's length is its number of bits, while maxWidth below counts the chars of
                // the text.
                maxLength = Math.max(maxLength, code.length());
                maxWidth = Math.max(maxWidth, text.length());
            }
            int lengthBits = widthOf(maxLength);
            int capacityBits = widthOf(maxWidth);
            Bits table = new Bits();
            table.write(texts.size(), 16);
            table.write(lengthBits, 16);
            table.write(capacityBits, 16);
            for (int i = 0; i < texts.size(); i++) {
                table.write(texts.get(i).length(), capacityBits);
                table.write(encoded.get(i).length(), lengthBits);
            }
            for (String code : encoded) {
                for (int i = 0; i < code.length(); i++) {
                    // Each '0' or '1' char of the code string is written as one bit.
                    table.write(code.charAt(i) - '0', 1);
                }
            }
            // The output name comes from the input table name, with .txt replaced by .dat.
            write(new File(out, f[t + 2].replace(".txt", ".dat")), table.toByteArray());
        }
    }

    private static int maxSymbol(Node node) {
        return node.left == null ? node.symbol : Math.max(maxSymbol(node.left), maxSymbol(node.right));
    }

    private static void assign(Node node, String path, String[] codes) {
        // Leaves take the path from the root, with 0 for a left step and 1 for a right step.
        if (node.left == null) {
            codes[node.symbol] = path;
            return;
        }
        assign(node.left, path + "0", codes);
        assign(node.right, path + "1", codes);
    }

    /** Pre-order: a leaf is 1 and its char, an inner node 0 and the node count of its left side. */
    private static void writeTree(Bits bits, Node node, int symbolBits) {
        if (node.left == null) {
            bits.write(1, 1);
            bits.write(node.symbol, symbolBits);
            return;
        }
        bits.write(0, 1);
        // The left side's node count tells a reader how many nodes to read before the right
        // subtree starts.
        bits.write(node.left.size(), symbolBits);
        writeTree(bits, node.left, symbolBits);
        writeTree(bits, node.right, symbolBits);
    }
}
