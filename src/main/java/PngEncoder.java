public final class PngEncoder {
    public byte[] buffer;
    public int length;
    private int dataOffset;
    private int width;
    private int height;
    private int paletteSize;
    private boolean transparent;

    private int writeInt(int pos, int value) {
        buffer[pos] = (byte) (value >> 24);
        buffer[pos + 1] = (byte) (value >> 16);
        buffer[pos + 2] = (byte) (value >> 8);
        buffer[pos + 3] = (byte) value;
        return pos + 4;
    }

    private int writeShort(int offset, int value) {
        buffer[offset]     = (byte)(value >> 8);
        buffer[offset + 1] = (byte) value;

        return offset + 2;
    }

    /**
     * Allocates a buffer for a complete 8-bit indexed PNG: one filter byte plus width bytes per
     * row, the palette, 80 bytes of fixed chunk overhead and 13 more for tRNS. writeHeader then
     * fills every fixed field. The caller writes RGB triples at offset 41 and pixel indices from
     * scanlineOffset, then calls finishChunks for the PLTE CRC and writeZlibChecksum for the
     * Adler-32 and IDAT CRC. The image data goes into a single uncompressed deflate block.
     */
    public final void configure(int width, int height, int paletteSize, boolean transparent) {
        this.transparent = transparent;
        this.width = width;
        this.height = height;
        this.paletteSize = paletteSize;
        this.length = (width + 1) * height + paletteSize * 3 + 80 + (this.transparent ? 13 : 0);
        buffer = new byte[this.length];
        writeHeader(this.width, this.height);
    }

    public final void writeHeader(int width, int height) {
        // The 80 bytes are the 8-byte signature, 25 for IHDR, 12 for PLTE framing, 23 for IDAT
        // (framing, zlib header, stored-block header, Adler-32) and 12 for IEND.
        this.length = (width + 1) * height + 3 * this.paletteSize + 80 + (this.transparent ? 13 : 0);
        int depth = 7;
        int pixels;
        // The depth grows with the pixel count and goes into the window field of the zlib header,
        // capped at 7.
        if ((pixels = width * height) <= 256) {
            depth = 1;
        } else if (pixels <= 512) {
            depth = 2;
        } else if (pixels <= 1024) {
            depth = 3;
        } else if (pixels <= 2048) {
            depth = 4;
        } else if (pixels <= 4096) {
            depth = 5;
        } else if (pixels <= 8192) {
            depth = 6;
        }
        this.width = width;
        this.height = height;
        writeInt(0, 0x89504E47); // PNG signature
        writeInt(4, 0x0D0A1A0A);
        writeInt(8, 13);
        writeInt(12, 0x49484452); // IHDR
        writeInt(16, this.width);
        writeInt(20, this.height);
        // Bit depth 8 and colour type 3, which means one palette index per pixel.
        buffer[24] = 8;
        buffer[25] = 3;
        buffer[26] = 0;
        buffer[27] = 0;
        buffer[28] = 0;
        // The offsets bound the IHDR type and data, bytes 12 up to 29, which is the span a PNG CRC
        // covers.
        writeInt(29, gs60cpd.instance.crc32(buffer, 29, 12));
        writeInt(33, 3 * this.paletteSize);
        writeInt(37, 0x504C5445); // PLTE
        int pos = 33 + 4 + 4 + 3 * this.paletteSize + 4;
        if (this.transparent) {
            // A one-entry tRNS whose alpha byte is 0 makes palette index 0 fully transparent.
            pos = writeInt(writeInt(pos, 1), 0x74524E53); // tRNS
            buffer[pos++] = 0;
            writeInt(pos, gs60cpd.instance.crc32(buffer, pos, pos - 5));
            pos += 4;
        }
        int zlibHeader;
        // The IDAT chunk's zlib header value is rounded up to a multiple of 31, as zlib requires.
        // For example, depth 1 gives 6336, and 6336 % 31 = 12, so 6355 is written.
        int idatPos = writeShort(writeInt(writeInt(pos, 11 + (1 + this.width) * this.height), 0x49444154), (zlibHeader = (depth << 12) + 2240) + 31 - zlibHeader % 31);
        // The byte 1 opens a final stored (uncompressed) deflate block.
        buffer[idatPos++] = 1;
        int rawLength = this.height * (this.width + 1);
        // Swaps the length to little-endian, as stored blocks require, for lengths under 65536.
        // For 300 (0x012C) it gives 0x12C01, which writeShort emits as 0x2C, 0x01. The complement
        // follows.
        int storedLen = (rawLength >> 8) + (rawLength << 8);
        this.dataOffset = writeShort(writeShort(idatPos, storedLen), storedLen ^ 0xffff);
        for (int row = this.height - 1; row >= 0; --row) {
            // Filter type 0 (None) at the head of every row, so the pixel bytes are used as they
            // stand.
            buffer[this.dataOffset + (this.width + 1) * row] = 0;
        }
        // The empty end chunk (IEND and its fixed CRC) comes 8 bytes after the pixels, following
        // the Adler-32 and the data CRC. It never changes, so it is written once here.
        writeInt(writeInt(writeInt(this.dataOffset + (1 + this.width) * this.height + 8, 0), 0x49454E44), 0xAE426082);
    }

    public final int scanlineOffset(int y) {
        // The + 1 skips the row's filter byte.
        return this.dataOffset + (this.width + 1) * y + 1;
    }

    public final void finishChunks() {
        // Must run after the palette is filled in, since it covers the PLTE type and data from
        // offset 37 to 41 + 3 × paletteSize.
        writeInt(41 + 3 * this.paletteSize, gs60cpd.instance.crc32(buffer, 41 + 3 * this.paletteSize, 37));
    }

    public final void writeZlibChecksum() {
        int end = this.dataOffset + (this.width + 1) * this.height;
        byte[] buf = this.buffer;
        int remaining = (this.width + 1) * this.height;
        int i = this.dataOffset;
        long s1 = 1L;
        long s2 = 0L;
        // Adler-32 over the image data, reduced every 5552 bytes
        while (remaining > 0) {
            int block;
            if (remaining >= 5552) {
                // 5552 = 347 × 16 is the most bytes that can be summed before the modulo is
                // needed. Full blocks run 347 unrolled passes of 16; a final run of 100 bytes does
                // 4 single steps, then 6 passes.
                block = 347;
                remaining -= 5552;
            } else {
                block = remaining >> 4;
                int k = remaining - (block << 4);
                remaining = 0;
                while (k > 0) {
                    k--;
                    s1 += buf[i++] & 255;
                    s2 += s1;
                }
            }
            while (block > 0) {
                block--;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
                s2 += s1 += buf[i++] & 255;
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }
        // The checksum follows the data directly. The IDAT CRC then spans its type (dataOffset −
        // 11) through the checksum.
        writeInt(end, (int) (s2 << 16 | s1));
        writeInt(end + 4, gs60cpd.instance.crc32(buffer, end + 4, this.dataOffset - 11));
    }
}
