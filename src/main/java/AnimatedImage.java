/*
 * Decodes a run-length coded, paletted image resource into a column of horizontal strip Images,
 * each holding at most 2048 pixels. The image can be cropped to a centred 128 pixel square.
 * loadFrames reads the header, palette and rows through a BitReader and builds one ImageBuffer
 * that is reused for every strip. drawFrames then stacks the strips vertically. Until loadFrames
 * runs, frameCount is 0 and drawFrames draws nothing; release drops the strip images.
 */
import javax.microedition.lcdui.Image;

final class AnimatedImage {
    /**
     * Width and height are the displayed size after cropping and evening, not the size stored in
     * the resource.
     */
    public int width;
    public int height;

    private int          frameCount;
    /**
     * Rows per strip, equal to 2048 / width; every strip except possibly the last has this many
     * rows.
     */
    private int          frameHeight;
    private Image[]      frames   = null;
    private GameRenderer owner    = null;

    public final void loadFrames(gs60cpd canvas, String name, int flags, int x, int y) {
        byte[] data = canvas.loadResource(name, 0);
        BitReader reader;
        (reader = new BitReader()).setSource(data);

        int format;
        // Only formats 1 and 2 are decoded; any other value leaves frames null and frameCount 0.
        if ((format = reader.readBits(8)) == 1 || format == 2) {
            this.width = reader.readBits(8);

            // A zero byte escapes to a 16 bit size, so sizes of 256 and above can be stored.
            if (this.width == 0)
                this.width = reader.readBits(16);

            this.height = reader.readBits(8);

            if (this.height == 0)
                this.height = reader.readBits(16);

            // centre vertically on the 128 pixel screen, rows above the top are skipped
            int skipRows = 0;
            if ((flags & 2) != 0) {
                // Example: height 200 gives top = -36, so the bottom clip sets height to 164, then
                // skipRows = 36 and height = 128.
                int top = 64 - (this.height >> 1);

                if (top + this.height > 128) {
                    this.height = 128 - top;
                }

                if (top < 0) {
                    skipRows = -top;
                    this.height += top;
                }
            }

            // centre horizontally, columns left of the screen are skipped
            int sourceWidth = this.width;
            int skipColumns = 0;
            if ((flags & 1) != 0) {
                // Example: width 150 gives left = -11, so width becomes 139 and then 128, with 11
                // columns skipped.
                int left = 64 - (sourceWidth >> 1);

                if (left + this.width > 128) {
                    this.width = 128 - left;
                }

                if (left < 0) {
                    skipColumns = -left;
                    this.width += left;
                }
            }

            // Width is forced even, taking one more source column if one lies past the crop,
            // otherwise dropping one; an uncropped width of 127 becomes 126.
            if ((this.width & 1) != 0)
                if (this.width < sourceWidth - skipColumns)
                    this.width++;
                else
                    this.width--;

            int colorCount;
            if ((colorCount = reader.readBits(8)) == 0)
                colorCount = 256;

            int indexBits = BitReader.bitsFor(colorCount);
            int componentBits = reader.readBits(4);
            // each strip holds at most 2048 pixels
            this.frameHeight = 2048 / this.width;
            ImageBuffer buffer = new ImageBuffer();
            buffer.init(this.width, this.frameHeight, colorCount, false);
            byte[] row = new byte[sourceWidth];

            // palette entries start at byte 41 of the buffer
            for (int offset = 41, color = 0; color < colorCount; ++color) {
                // Each component is shifted up to 8 bits, so with 5 bit components the value 31
                // becomes 248.
                byte red = (byte)(reader.readBits(componentBits) << 8 - componentBits);
                byte green = (byte)(reader.readBits(componentBits) << 8 - componentBits);
                byte blue = (byte)(reader.readBits(componentBits) << 8 - componentBits);

                buffer.data[offset++] = red;
                buffer.data[offset++] = green;
                buffer.data[offset++] = blue;
            }

            buffer.closePalette();

            // Ceiling division: 128 rows at 16 rows per strip gives 8 strips.
            this.frameCount = (this.height + this.frameHeight - 1) / this.frameHeight;
            this.frames = new Image[this.frameCount];

            int runBits = reader.readBits(3);
            int literalBits = reader.readBits(3);
            int rowsDone = 0;
            int frame = 0;
            boolean skipFirst = skipRows != 0;

            // Each pass builds one strip, except the first pass when rows must be skipped, which
            // only consumes those rows.
            while (true) {
                boolean skipping = skipFirst;

                if (rowsDone >= this.height)
                    return;

                int rows = this.frameHeight;

                // Example: height 100 with 16 row strips ends with a 4 row strip, so the buffer is
                // shrunk for it.
                if (this.height - rowsDone < this.frameHeight) {
                    rows = this.height - rowsDone;
                    buffer.setSize(this.width, rows);
                }

                for (int line = 0; line < rows; ++line) {
                    int pos = 0;
                    int target = buffer.rowOffset(line);
                    int column = 0;
                    // Every source row is decoded in full, including cropped columns, so the bit
                    // stream stays aligned for the next row.
                    while (column < sourceWidth) {
                        if (reader.readBits(1) != 0) {
                            // run of one repeated colour index
                            int count = reader.readBits(runBits);
                            column += count;

                            byte value = (byte)reader.readBits(indexBits);
                            while (count-- != 0) {
                                row[pos++] = value;
                            }
                            continue;
                        }

                        // run of literal colour indices
                        int count = reader.readBits(literalBits);
                        column += count;

                        while (count-- != 0) {
                            row[pos++] = (byte)reader.readBits(indexBits);
                        }
                    }

                    // While skipping, line-- keeps line at 0 and no output row is counted; the
                    // break follows exactly skipRows decoded rows.
                    if (skipping) {
                        if (--skipRows == 0)
                            break;

                        line--;
                    } else {
                        // Copies only the visible span, dropping skipColumns on the left and any
                        // cropped columns on the right.
                        for (int i = 0; i < this.width; i++) {
                            buffer.data[target++] = row[skipColumns + i];
                        }

                        rowsDone++;
                    }
                }

                if (!skipping) {
                    buffer.finish();
                    // createImage decodes the buffer into an immutable Image, so the same buffer
                    // can be refilled for the next strip.
                    this.frames[frame] = Image.createImage(buffer.data, 0, buffer.length);
                    frame++;
                }
                skipFirst = false;
            }
        }
    }

    public final void drawFrames(gs60cpd canvas, int x, int y) {
      int frame;
      frame = 0;
      while (frame < this.frameCount) {
         canvas.drawImage(this.frames[frame], x, y);
         // Strips are placed frameHeight apart, so a shorter last strip still starts right below
         // the previous one.
         y += this.frameHeight;
         frame++;
      }
    }

   public final void release() {
      // Clearing each entry and then the array lets the strip images be collected.
      if (this.frames != null) {
         int frame = 0;
         while (frame < this.frameCount) {
            this.frames[frame] = null;
            frame++;
         }
         this.frames = null;
      }
   }

   public AnimatedImage() {}
}
