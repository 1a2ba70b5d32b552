/*
 * Draws text either with a MIDP system font or with a bitmap font decoded from a packed resource.
 * loadCustomFont reads the bit-packed header and the per-character metrics. cacheGlyph then
 * renders every frame image once per color pair into a slot, and releaseData may drop the raw
 * bytes only after all wanted slots are cached. setColorIndex picks the cached slot whose colors
 * are nearest the request and registers this loader as the display's font. stringWidth and
 * drawString then map characters through charIndex to metrics and cached images.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class Loader
{
  /** Owning game engine */
  private gs60cpd display;
  /** True if using system font instead of bitmap */
  public boolean isSystemFont;
  /** System font used when isSystemFont is set */
  public Font font;
  /**
   * Number of color slots; each slot holds frameCount images, so glyphCache has glyphCapacity *
   * frameCount entries.
   */
  private int glyphCapacity;
  /**
   * Per-slot second color, which counts double in the nearest-match search of setColorIndex.
   */
  private int[] cachedColorB;
  private int[] cachedColorA;
  /**
   * Cached images laid out slot by slot: the image for frame f of slot s is at s * frameCount + f.
   */
  private Image[] glyphCache;
  public int ascent;
  /**
   * Pixels added to ascent when loadCustomFont raises the x-height; drawString also shifts every
   * glyph down by this amount.
   */
  private int extraAscent;
  private int charSpacing;
  /**
   * Number of frame images in the font; glyphFrame values index into these.
   */
  private int frameCount;
  private int firstChar;
  private int lastChar;
  /**
   * Per-character metrics indexed by charIndex: frame image, source offset inside it, size, and
   * top offset below the line's y. A zero width marks a character with no glyph.
   */
  private byte[] glyphFrame;
  private byte[] glyphOffsetX;
  private byte[] glyphOffsetY;
  private byte[] glyphWidth;
  private byte[] glyphHeight;
  private byte[] glyphTop;
  /** Cached color pair slot index */
  private int activeSlot;
  /** Bit offset where glyph pixel data begins */
  private int dataStartBit;
  private byte[] fontData;
  /**
   * Extra characters take indices from extraCharBase onward, which equals the size of the main
   * range, so they share the metric arrays.
   */
  private int extraCharCount;
  private int extraCharBase;
  private char[] extraChars;

  /**
   * Codes from firstChar to lastChar index from firstChar. Extra characters follow the main range. Anything
   * else uses glyph 0.
   */
  private int charIndex(char c)
  {
    if (c >= this.firstChar && c <= this.lastChar)
    {
      return c - this.firstChar;
    }
    for (int i = 0; i < this.extraCharCount; i++)
    {
      if (this.extraChars[i] == c)
      {
        return i + this.extraCharBase;
      }
    }
    return 0;
  }

  /**
   * Reads fields in a fixed bit order. The per-character loop reads one presence bit and then, if
   * it is set, six fields whose bit widths come from the header. Example: firstChar 32 and
   * lastChar 126 give 95 entries, and version 2 with 10 extra characters makes 105. Must run
   * before cacheGlyph, which starts decoding at dataStartBit.
   */
  public final void loadCustomFont(gs60cpd display, String resourcePath, Font fallbackFont, int slots)
  {
    this.display = display;
    this.font = fallbackFont;
    this.isSystemFont = false;
    this.glyphCapacity = slots;
    this.fontData = this.display.loadResource(resourcePath, 0);
    BitReader reader = new BitReader();
    reader.setSource(this.fontData);
    int version = reader.readBits(8);
    this.ascent = reader.readBits(8);
    int baseline = reader.readBits(8);
    int xHeight = reader.readBits(8);
    this.frameCount = reader.readBits(8);
    int offsetXBits = reader.readBits(4);
    int offsetYBits = reader.readBits(4);
    int widthBits = reader.readBits(4);
    int heightBits = reader.readBits(4);
    int topBits = reader.readBits(4);
    this.charSpacing = 1;
    int frameBits = BitReader.bitsFor(this.frameCount);
    this.firstChar = reader.readBits(8);
    this.lastChar = reader.readBits(8);
    int charCount = this.lastChar - this.firstChar + 1;
    // Only version 2 carries the extra-character table: a 10-bit count, a 5-bit code width, then
    // the codes.
    if (version == 2)
    {
      this.extraCharCount = reader.readBits(10);
      int extraBits = reader.readBits(5);
      this.extraChars = new char[this.extraCharCount];
      for (int i = 0; i < this.extraCharCount; i++)
      {
        this.extraChars[i] = (char) reader.readBits(extraBits);
      }
      this.extraCharBase = charCount;
      charCount += this.extraCharCount;
    }
    this.glyphFrame = new byte[charCount];
    this.glyphOffsetX = new byte[charCount];
    this.glyphOffsetY = new byte[charCount];
    this.glyphWidth = new byte[charCount];
    this.glyphHeight = new byte[charCount];
    this.glyphTop = new byte[charCount];
    this.cachedColorB = new int[slots];
    this.cachedColorA = new int[slots];
    this.glyphCache = new Image[slots * this.frameCount];
    for (int i = 0; i < charCount; i++)
    {
      if (reader.readBits(1) != 0)
      {
        this.glyphFrame[i] = (byte) reader.readBits(frameBits);
        this.glyphOffsetX[i] = (byte) reader.readBits(offsetXBits);
        this.glyphOffsetY[i] = (byte) reader.readBits(offsetYBits);
        this.glyphWidth[i] = (byte) reader.readBits(widthBits);
        this.glyphHeight[i] = (byte) reader.readBits(heightBits);
        this.glyphTop[i] = (byte) reader.readBits(topBits);
      }
      else
      {
        // Absent characters keep zero width, so stringWidth adds only spacing for them and
        // drawString skips their image.
        this.glyphWidth[i] = 0;
      }
    }
    // Raises a low x-height to three quarters of the baseline value and grows ascent by the gap.
    // Example: baseline 16 and xHeight 10 give 12, so extraAscent and the ascent growth are both
    // 2.
    if (xHeight < baseline * 3 / 4)
    {
      int adjusted = baseline * 3 / 4;
      this.extraAscent = adjusted - xHeight;
      this.ascent += this.extraAscent;
      xHeight = adjusted;
    }
    // Then grows ascent if the baseline is below three quarters of the possibly raised x-height;
    // baseline 8 with xHeight 12 adds 1. This growth does not move glyphs.
    if (baseline < xHeight * 3 / 4)
    {
      int adjusted = xHeight * 3 / 4;
      this.ascent += adjusted - baseline;
    }
    // Glyph image data starts on the next byte boundary.
    reader.alignToByte();
    this.dataStartBit = reader.bitPosition();
  }

  public final void loadSystemFont(gs60cpd display, Font font)
  {
    this.display = display;
    this.isSystemFont = true;
    this.font = font;
    this.ascent = font.getHeight();
  }

  /**
   * Drops the metrics, the cached images and the raw font bytes; the font must be loaded again
   * before it can draw.
   */
  public final void release()
  {
    this.cachedColorB = null;
    this.cachedColorA = null;
    this.extraChars = null;
    this.glyphFrame = null;
    this.glyphOffsetX = null;
    this.glyphOffsetY = null;
    this.glyphWidth = null;
    this.glyphHeight = null;
    this.glyphTop = null;
    if (this.glyphCache != null)
    {
      for (int i = 0; i < this.frameCount * this.glyphCapacity; i++)
      {
        this.glyphCache[i] = null;
      }
    }
    this.glyphCache = null;
    this.releaseData();
  }

  /**
   * Renders all frame images for one color pair into the next free slot, with activeSlot serving
   * as that counter here. Does nothing once every slot is filled. It needs fontData, so it must
   * come before releaseData.
   */
  public final void cacheGlyph(int colorA, int colorB)
  {
    if (this.activeSlot < this.glyphCapacity)
    {
      int slot = this.activeSlot++;
      this.cachedColorB[slot] = colorB;
      this.cachedColorA[slot] = colorA;
      BitReader reader = new BitReader();
      reader.setSource(this.fontData);
      // Each slot decodes from the same start, so the frame stream is read again for every color
      // pair.
      reader.seekBit(this.dataStartBit);
      int baseIndex = slot * this.frameCount;
      IndexedImage image = new IndexedImage();
      for (int i = 0; i < this.frameCount; i++)
      {
        int imageIndex = baseIndex + i;
        this.glyphCache[imageIndex] = null;
        reader.alignToByte();
        // Peeks at the frame's size, starting one byte after the aligned position, without moving
        // the reader. A zero byte means a 16-bit big-endian value follows; bytes 0, 1, 4 give
        // width 260.
        int pos = (reader.bitPosition() >> 3) + 1;
        int width;
        if ((width = this.fontData[pos++] & 0xFF) == 0)
        {
          width = (this.fontData[pos++] & 0xFF) << 8 | this.fontData[pos++] & 0xFF;
        }
        int height;
        if ((height = this.fontData[pos++] & 0xFF) == 0)
        {
          height = (this.fontData[pos++] & 0xFF) << 8 | this.fontData[pos] & 0xFF;
        }
        image.setSize(width, height);
        // Fills with 0xFF00FF before decoding the frame in colorA and colorB.
        image.clearPixels(0xFF00FF);
        image.decodeFrame(reader, 0, 0, colorA, colorB, 33);
        this.glyphCache[imageIndex] = image.toImage(this.glyphCache[imageIndex], true);
      }
    }
  }

  /**
   * Only the raw bytes go; cached images and metrics stay usable for drawing.
   */
  public final void releaseData()
  {
    if (this.fontData != null)
    {
      this.fontData = null;
    }
  }

  /**
   * Picks the cached slot closest to the request: the sum of absolute channel differences of
   * colorB counts twice, plus that of colorA. Example: asking for B 0xFFFFFF and A 0 against a
   * slot cached as B 0xFFFF00 and A 0 scores 255 * 2 = 510. Ties keep the lower slot. Slots never
   * cached hold 0 in both colors and still take part.
   */
  public final void setColorIndex(int colorA, int colorB)
  {
    this.display.font = this;
    if (this.isSystemFont)
    {
      this.display.graphics.setFont(this.font);
      this.display.setColor(colorB);
      return;
    }
    int redB = colorB >> 16 & 0xFF;
    int greenB = colorB >> 8 & 0xFF;
    int blueB = colorB & 0xFF;
    int redA = colorA >> 16 & 0xFF;
    int greenA = colorA >> 8 & 0xFF;
    int blueA = colorA & 0xFF;
    int best = 0;
    int minDistance = 999999999;
    for (int j = 0; j < this.glyphCapacity; j++)
    {
      int distance = (((this.cachedColorB[j] >> 16 & 0xFF) - redB < 0 ? -((this.cachedColorB[j] >> 16 & 0xFF) - redB) : (this.cachedColorB[j] >> 16 & 0xFF) - redB) + ((this.cachedColorB[j] >> 8 & 0xFF) - greenB < 0 ? -((this.cachedColorB[j] >> 8 & 0xFF) - greenB) : (this.cachedColorB[j] >> 8 & 0xFF) - greenB) + ((this.cachedColorB[j] & 0xFF) - blueB < 0 ? -((this.cachedColorB[j] & 0xFF) - blueB) : (this.cachedColorB[j] & 0xFF) - blueB) << 1) + (((this.cachedColorA[j] >> 16 & 0xFF) - redA < 0 ? -((this.cachedColorA[j] >> 16 & 0xFF) - redA) : (this.cachedColorA[j] >> 16 & 0xFF) - redA) + ((this.cachedColorA[j] >> 8 & 0xFF) - greenA < 0 ? -((this.cachedColorA[j] >> 8 & 0xFF) - greenA) : (this.cachedColorA[j] >> 8 & 0xFF) - greenA) + ((this.cachedColorA[j] & 0xFF) - blueA < 0 ? -((this.cachedColorA[j] & 0xFF) - blueA) : (this.cachedColorA[j] & 0xFF) - blueA));
      if (distance < minDistance)
      {
        minDistance = distance;
        best = j;
      }
    }
    this.activeSlot = best;
  }

  /**
   * Bitmap width is the sum of glyph widths plus one charSpacing between each pair, so widths 5
   * and 6 give 12. The system-font branch measures with the font currently set on the graphics.
   */
  public final int stringWidth(String s, int offset, int length)
  {
    if (this.isSystemFont)
    {
      return this.display.graphics.getFont().substringWidth(s, offset, length);
    }
    int width = 0;
    for (int i = offset; i < offset + length; i++)
    {
      width += this.glyphWidth[this.charIndex(s.charAt(i))];
    }
    if (length > 1)
    {
      width += (length - 1) * this.charSpacing;
    }
    return width;
  }

  /**
   * Bitmap glyphs are placed at y plus extraAscent plus each glyph's top offset, then trimmed
   * vertically to the current clip. After each drawn glyph, the clip is set to the full 360-pixel
   * width over the saved vertical range. The system font is drawn with anchor 20, TOP | LEFT.
   */
  public final void drawString(String s, int offset, int length, int x, int y, int anchor1, int anchor2)
  {
    if (this.isSystemFont)
    {
      this.display.graphics.drawSubstring(s, offset, length, x, y, 20);
      return;
    }
    int slotBase = this.activeSlot * this.frameCount;
    int clipY;
    int clipBottom = (clipY = this.display.graphics.getClipY()) + this.display.graphics.getClipHeight();
    int origY = y += this.extraAscent;
    for (int i = offset; i < offset + length; i++)
    {
      int charIdx = this.charIndex(s.charAt(i));
      if (this.glyphWidth[charIdx] > 0)
      {
        y = origY + this.glyphTop[charIdx];
        int height = this.glyphHeight[charIdx];
        if (clipY >= 0)
        {
          // Example: clipY 100, glyph y 95 and height 12 start the draw at 100 with height 7.
          if (clipY > y)
          {
            int diff = clipY - y;
            y += diff;
            height -= diff;
          }
          if (clipBottom < y + height)
          {
            height = clipBottom - y;
          }
        }
        if (height > 0)
        {
          this.display.drawImageClipped(this.glyphCache[slotBase + this.glyphFrame[charIdx]], x, y, this.glyphWidth[charIdx], height, x - this.glyphOffsetX[charIdx], origY - this.glyphOffsetY[charIdx] + this.glyphTop[charIdx]);
          this.display.setClip(0, clipY, 360, clipBottom - clipY);
        }
        x += this.glyphWidth[charIdx];
      }
      // Spacing is added for every character, including those without a glyph.
      x += this.charSpacing;
    }
  }
}
