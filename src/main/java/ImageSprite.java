import javax.microedition.lcdui.Image;

/**
 * Indexed-color sprite renderer with RLE decoding and PNG conversion.
 */
final class ImageSprite
{
  /**
   * Frame images.
   */
  private Image[] frames;
  /**
   * Sprite width in pixels.
   */
  public int width;
  /**
   * Sprite height in pixels.
   */
  public int height;
  /**
   * Number of vertical frame slices.
   */
  private int rowCount;
  /**
   * Pixel rows per frame.
   */
  private int rowHeight;
  private IndexedImage loader;

  public ImageSprite()
  {
    this.frames = null;
    this.loader = null;
  }

  /**
   * Decodes RLE-compressed sprite data into
   * zlib-wrapped PNG frames.
   */
  public final void loadFrames(gs60cpd display, String resourcePath,
      int flags, int transStart, int transEnd)
  {
    // Only bit depths 1 and 2 are decoded. Any other value leaves rowCount 0, so drawFrames draws
    // nothing.
    byte[] data = display.loadResource(resourcePath, 0);

    BitReader bits = new BitReader();
    bits.setSource(data);

    int bitDepth;
    if ((bitDepth = bits.readBits(8)) == 1
        || bitDepth == 2)
    {
      // Read sprite width and height
      this.width = bits.readBits(8);
      // A zero size byte means a 16-bit size follows.
      if (this.width == 0)
      {
        this.width = bits.readBits(16);
      }
      this.height = bits.readBits(8);
      if (this.height == 0)
      {
        this.height = bits.readBits(16);
      }

      int transTop = 0;
      // Clip to the screen height when vertically centered
      if ((flags & 2) != 0)
      {
        int drawY;
        // Overflow: clamp bottom edge
        if ((drawY = 320 - (this.height >> 1))
            + this.height > 640)
        {
          this.height = 640 - drawY;
        }
        // Underflow: skip rows above screen
        if (drawY < 0)
        {
          transTop = -drawY;
          this.height += drawY;
        }
      }

      int origWidth = width;
      int transLeft = 0;
      // Clip to the screen width when horizontally centered
      if ((flags & 1) != 0)
      {
        int drawX;
        // Overflow: clamp right edge
        if ((drawX = 180 - (origWidth >> 1))
            + width > 360)
        {
          width = 360 - drawX;
        }
        // Underflow: skip pixels left of screen
        if (drawX < 0)
        {
          transLeft = -drawX;
          width += drawX;
        }
      }

      // Keep width even
      if ((width & 1) != 0)
      {
        if (width < origWidth - transLeft)
        {
          ++width;
        }
        else
        {
          --width;
        }
      }

      // Read palette size
      int paletteSize;
      if ((paletteSize = bits.readBits(8)) == 0)
      {
        // 0 means 256 colors
        paletteSize = 256;
      }
      int indexBits = BitReader.bitsFor(paletteSize);
      int channelBits = bits.readBits(4);
      int width2 = width;

      // Chunk height: 2048 total pixel budget
      this.rowHeight = 2048 / width;
      int chunkHeight = this.rowHeight;

      PngEncoder encoder = new PngEncoder();
      encoder.configure(
          width, chunkHeight, paletteSize,
          false);

      // Holds a full decoded source row. The visible window is copied from column transLeft.
      byte[] pixelData = new byte[origWidth];
      // Palette entries start at byte 41 of the encoder buffer
      int paletteOffset = 41;
      int colorIdx = 0;
      while (colorIdx < paletteSize)
      {
        // Each channel is moved to the top of a byte. For example, a 5-bit value of 31 becomes
        // 248.
        byte red = (byte) (bits.readBits(channelBits)
            << 8 - channelBits);
        byte green = (byte) (bits.readBits(channelBits)
            << 8 - channelBits);
        byte blue = (byte) (bits.readBits(channelBits)
            << 8 - channelBits);

        encoder.buffer[paletteOffset++] = red;
        encoder.buffer[paletteOffset++] = green;
        encoder.buffer[paletteOffset++] = blue;
        ++colorIdx;
      }
      encoder.finishChunks();

      // Number of vertical frame slices
      this.rowCount = (this.height + chunkHeight - 1)
          / chunkHeight;
      this.frames = new Image[this.rowCount];

      int runLenBits = bits.readBits(3);
      int literalLenBits = bits.readBits(3);
      int frameIdx = 0;
      int drawY = 0;
      int duplicateMode = transTop != 0
          ? 1 : 0;

      while (drawY < this.height)
      {
        int sliceHeight = this.rowHeight;
        // Last slice may be shorter than rowHeight
        if (this.height - drawY < this.rowHeight)
        {
          sliceHeight = this.height - drawY;
          // Only the shorter last slice needs a new header.
          encoder.writeHeader(width2, sliceHeight);
        }

        int sliceRow = 0;
        while (sliceRow < sliceHeight)
        {
          int dstPos2 = 0;
          int scanlinePos = encoder
              .scanlineOffset(sliceRow);
          int x2;
          int cnt2;

          // Decode one RLE scanline of palette indices
          for (int decodeX = 0; decodeX
              < origWidth;)
          {
            if (bits.readBits(1) != 0)
            {
              cnt2 = bits.readBits(runLenBits);
              decodeX += cnt2;
              int colorIdx2 = bits.readBits(
                  indexBits);
              while (cnt2-- != 0)
              {
                pixelData[dstPos2++] =
                    (byte) colorIdx2;
              }
            }
            else
            {
              cnt2 = bits.readBits(
                  literalLenBits);
              decodeX += cnt2;
              while (cnt2-- != 0)
              {
                pixelData[dstPos2++] =
                    (byte) bits.readBits(
                        indexBits);
              }
            }
          }

          // Rows above the screen are decoded only to advance the bit stream. Once transTop
          // reaches 0, the slice restarts from row 0 without producing a frame.
          if (duplicateMode != 0)
          {
            // Keep the same scanline slot until
            // the rows above the screen are skipped
            if (--transTop == 0)
            {
              break;
            }
          }
          else
          {
            x2 = transLeft;
            int outX = 0;
            while (outX < width)
            {
              encoder.buffer[scanlinePos
                  + outX] =
                  pixelData[x2 + outX];
              ++outX;
            }
            ++sliceRow;
            ++drawY;
          }
        }

        if (duplicateMode == 0)
        {
          // The checksum must be written before the buffer is turned into an image.
          encoder.writeZlibChecksum();
          this.frames[frameIdx] =
              Image.createImage(
                  encoder.buffer, 0,
                  encoder.length);
          ++frameIdx;
        }
        duplicateMode = 0;
      }
    }
  }

  /**
   * Draws all frame slices at (x, y).
   */
  public final void drawFrames(gs60cpd display,
      int x, int y)
  {
    int yOffset = 0;
    int frameIdx = 0;
    while (frameIdx < this.rowCount)
    {
      display.drawImageAt(this.frames[frameIdx],
          x, y + yOffset);
      ++frameIdx;
      // Slices are stacked at rowHeight intervals, matching how they were cut.
      yOffset += this.rowHeight;
    }
  }

  /**
   * Releases frame image references.
   */
  public final void release()
  {
    if (this.frames != null)
    {
      for (int frameIdx = 0; frameIdx
          < this.rowCount; ++frameIdx)
      {
        this.frames[frameIdx] = null;
      }
      this.frames = null;
    }
  }
}
