/*
 * Keeps a paletted pixel buffer alongside a signed brightness offset per pixel, and turns the two
 * into a PNG Image. setSize must run first: it allocates both buffers and fills every pixel with
 * palette slot 1, magenta, which later marks pixels that nothing drew on. decodeFrame draws
 * run-length-coded frames from a BitReader, either writing palette indices into pixels or, in
 * delta mode, adding offsets to errorBuf. toImage then applies the offsets with error diffusion,
 * adds any new colours to the shared palette through the same search as findOrAddColor, and passes
 * the palette and indices to PngEncoder.
 */
import javax.microedition.lcdui.Image;

final class IndexedImage {

   /**
    * Row length in pixels, even after setSize, and the stride of both pixels and errorBuf.
    */
   private int width;

   private int height;

   /**
    * Palette slots in use, counting the unused slot 0; grows to at most 256.
    */
   private int paletteSize;

   /**
    * Red channel of the palette. Slot 0 never holds a real colour, so index 0 can mean "leave the
    * pixel" in scratchColors.
    */
   private byte[] paletteR = new byte[256];

   private byte[] paletteG = new byte[256];

   private byte[] paletteB = new byte[256];

   /**
    * Per-frame map from a frame's colour number to a palette index, or in delta mode to a signed
    * brightness delta; 0 in either case leaves the pixel as it is.
    */
   private byte[] scratchColors = new byte[256];

   private byte[] pixels = null;

   /**
    * Signed brightness offset per pixel, filled by delta-mode frames and used up by toImage.
    */
   private short[] errorBuf = null;

   public final void setSize(int newWidth, int newHeight) {
      this.pixels = null;
      this.errorBuf = null;
      // Rounds the width up to even, e.g. 7 becomes 8 and 8 stays 8.
      this.width = newWidth + 1 & -2;
      this.height = newHeight;
      // Slot 0 stays unused and slot 1 becomes magenta (255, 0, 255); a byte of -1 is 255 when
      // read unsigned.
      this.paletteSize = 2;
      this.paletteR[1] = -1;
      this.paletteG[1] = 0;
      this.paletteB[1] = -1;
      this.pixels = new byte[this.width * this.height];
      this.errorBuf = new short[this.width * this.height];

      for(int index = this.width * this.height - 1; index >= 0; --index) {
         this.pixels[index] = 1;
         this.errorBuf[index] = 0;
      }

   }

   /**
    * Walks the pixels in row-major order, folding errorBuf into their colours, then encodes. Both
    * passes rewrite pixels in place, and the second shifts every index down by one, so afterwards
    * pixels hold PNG indices rather than palette slots.
    */
   public final Image toImage(Image image, boolean flag) {
      byte skipTransparent = 1;
      int pos = 0;

      for(int y = 0; y < this.height; ++y) {
         for(int x = 0; x < this.width; ++x) {
            // Quantise the accumulated error and spread the remainder to the right and lower neighbours.
            int quantized = this.errorBuf[pos] + 8 & -16;
            // Rounds to the nearest multiple of 16. An offset of 23 gives 16 with 7 left over, of
            // which 3 go right and 4 go down. An offset of -9 gives -16 with 7 left over.
            int error = this.errorBuf[pos] - quantized;
            int colorIndex = this.pixels[pos] & 255;
            // skipTransparent is 1, so magenta pixels neither take error nor pass it on, and they
            // keep their colour.
            if(skipTransparent == 0 || this.paletteR[colorIndex] != -1 || this.paletteG[colorIndex] != 0 || this.paletteB[colorIndex] != -1) {
               int rightError = error >> 1;
               int downError = error - rightError;
               // Error at the last column or the last row is dropped rather than wrapped.
               if(x < this.width - 1) {
                  this.errorBuf[pos + 1] += rightError;
               }

               if(y < this.height - 1) {
                  this.errorBuf[pos + this.width] += downError;
               }

               // Offsets from -8 to 7 quantise to 0 and leave the pixel's index unchanged.
               if(quantized != 0) {
                  byte red = this.paletteR[colorIndex];
                  byte green = this.paletteG[colorIndex];
                  byte blue = this.paletteB[colorIndex];
                  // Adds the same offset to all three unsigned channels and clamps each one to
                  // 0..255, e.g. 240 + 32 becomes 255.
                  int newR = quantized + (red & 255);
                  int newG = quantized + (green & 255);
                  int newB = quantized + (blue & 255);
                  if(newR < 0) {
                     red = 0;
                  } else if(newR > 255) {
                     red = -1;
                  } else {
                     red = (byte)newR;
                  }

                  if(newG < 0) {
                     green = 0;
                  } else if(newG > 255) {
                     green = -1;
                  } else {
                     green = (byte)newG;
                  }

                  if(newB < 0) {
                     blue = 0;
                  } else if(newB > 255) {
                     blue = -1;
                  } else {
                     blue = (byte)newB;
                  }

                  // Same search as findOrAddColor: reuse a matching slot from 1 upward, else
                  // append. With a full palette, slot 255 is overwritten each time.
                  int candidate = 1;

                  byte found;
                  while(true) {
                     if(candidate < this.paletteSize) {
                        if(this.paletteR[candidate] != red || this.paletteG[candidate] != green || this.paletteB[candidate] != blue) {
                           ++candidate;
                           continue;
                        }

                        found = (byte)candidate;
                     } else {
                        if(this.paletteSize >= 256) {
                           this.paletteSize = 255;
                        }

                        this.paletteR[this.paletteSize] = red;
                        this.paletteG[this.paletteSize] = green;
                        this.paletteB[this.paletteSize] = blue;
                        found = (byte)(this.paletteSize++);
                     }

                     this.pixels[pos] = found;
                     break;
                  }
               }
            }

            ++pos;
         }
      }

      PngEncoder encoder = new PngEncoder();
      // The colour count leaves out slot 0.
      encoder.configure(this.width, this.height, this.paletteSize - 1, true);
      // The encoder buffer takes palette RGB triples from offset 41 onward, written here for slots
      // 1 and up.
      int paletteOffset = 41;

      for(int entry = 1; entry < this.paletteSize; ++entry) {
         encoder.buffer[paletteOffset++] = this.paletteR[entry];
         encoder.buffer[paletteOffset++] = this.paletteG[entry];
         encoder.buffer[paletteOffset++] = this.paletteB[entry];
      }

      // The palette must be in place before finishChunks; pixel rows go in afterwards at
      // scanlineOffset.
      encoder.finishChunks();
      int src = 0;

      for(int row = 0; row < this.height; ++row) {
         int dst = encoder.scanlineOffset(row);

         for(int column = 0; column < this.width; ++column) {
            // Decrementing maps palette slot 1 to PNG index 0, since slot 0 is not written to the
            // PNG palette.
            this.pixels[src]--;
            encoder.buffer[dst++] = this.pixels[src++];
         }
      }

      // Written after all pixel bytes, so encoder.length then covers the whole PNG.
      encoder.writeZlibChecksum();
      return Image.createImage(encoder.buffer, 0, encoder.length);
   }

   /**
    * Linear search from slot 1. When all 256 slots are used, slot 255 is overwritten with the new
    * colour and returned. After setSize the result is never 0.
    */
   private byte findOrAddColor(byte red, byte green, byte blue) {
      for(int index = 1; index < this.paletteSize; ++index) {
         if(this.paletteR[index] == red && this.paletteG[index] == green && this.paletteB[index] == blue) {
            return (byte)index;
         }
      }

      if(this.paletteSize >= 256) {
         this.paletteSize = 255;
      }

      this.paletteR[this.paletteSize] = red;
      this.paletteG[this.paletteSize] = green;
      this.paletteB[this.paletteSize] = blue;
      return (byte)(this.paletteSize++);
   }

   public final void clearPixels(int unused) {
      byte transparent = this.findOrAddColor((byte)-1, (byte)0, (byte)-1);

      for(int index = this.width * this.height - 1; index >= 0; --index) {
         this.pixels[index] = transparent;
      }

   }

   /**
    * Reads one frame placed at (x, y) and clipped to the buffer. Flag 1 allows transparency, 2 and
    * 4 centre the frame on x and y, 8 keys out magenta, 16 selects delta mode and 32 maps colours
    * onto the colorFrom to colorTo gradient.
    */
   public final void decodeFrame(BitReader reader, int x, int y, int colorFrom, int colorTo, int flags) {
      boolean deltaMode = (flags & 16) != 0;
      boolean keyMagenta = (flags & 8) != 0;
      boolean gradient = (flags & 32) != 0;
      boolean transparent = (flags & 1) != 0;
      // colorFrom and colorTo are 0xRRGGBB. The ranges are signed, so a gradient can run downward.
      int fromR = colorFrom >> 16 & 255;
      int fromG = colorFrom >> 8 & 255;
      int fromB = colorFrom & 255;
      int rangeR = (colorTo >> 16 & 255) - fromR;
      int rangeG = (colorTo >> 8 & 255) - fromG;
      int rangeB = (colorTo & 255) - fromB;
      // The first header byte is read and discarded.
      reader.readBits(8);
      int frameWidth;
      // A zero byte means the real width follows as 16 bits; the same rule applies to the height.
      if((frameWidth = reader.readBits(8)) == 0) {
         frameWidth = reader.readBits(16);
      }

      // rowLength and sourceWidth keep the unclipped width, which is what every row in the
      // bitstream covers.
      int rowLength = frameWidth;
      int frameHeight;
      if((frameHeight = reader.readBits(8)) == 0) {
         frameHeight = reader.readBits(16);
      }

      int sourceWidth = frameWidth;
      int skipX = 0;
      int skipY = 0;
      int left = x - ((flags & 2) != 0 ? frameWidth >> 1 : 0);
      int top;
      // Clipping at the top records the rows to discard in skipY, e.g. top -3 with height 10
      // leaves 7 rows and skipY 3.
      if((top = y - ((flags & 4) != 0 ? frameHeight >> 1 : 0)) < 0) {
         frameHeight += top;
         skipY = -top;
         top = 0;
         if(frameHeight <= 0) {
            return;
         }
      }

      if(frameHeight + top > this.height) {
         frameHeight = this.height - top;
      }

      if(frameHeight <= 0) {
         return;
      }

      // Clipping at the left records in skipX the columns to discard on every row.
      if(left < 0) {
         frameWidth += left;
         skipX = -left;
         left = 0;
         if(frameWidth < 0) {
            return;
         }
      }

      if(frameWidth + left > this.width) {
         frameWidth = this.width - left;
      }

      if(frameWidth <= 0) {
         return;
      }

      int colorCount;
      // A zero count means 256 colours.
      if((colorCount = reader.readBits(8)) == 0) {
         colorCount = 256;
      }

      int indexBits = BitReader.bitsFor(colorCount);
      int componentBits = reader.readBits(4);

      for(int color = 0; color < colorCount; ++color) {
         // Components are widened to 8 bits by a left shift, e.g. 5 bits holding 31 become 248.
         int red = reader.readBits(componentBits) << 8 - componentBits;
         int green = reader.readBits(componentBits) << 8 - componentBits;
         int blue = reader.readBits(componentBits) << 8 - componentBits;
         if(deltaMode) {
            // Delta mode keeps only red minus 128 as a signed offset. Red 160 gives +32, and red
            // 128 gives 0, which leaves the pixel untouched.
            this.scratchColors[color] = (byte)(red - 128);
         } else {
            boolean clear = false;
            // Gradient mode treats blue as a 0..255 weight. Magenta first becomes weight 0, and
            // weight 0 is transparent when flag 1 is set. Otherwise, e.g. from 0x000000 to
            // 0xFF0000, weight 128 gives red 128.
            if(gradient) {
               if(red == 255 && blue == 255 && green == 0) {
                  blue = 0;
                  red = 0;
               }

               if(blue == 0 && transparent) {
                  clear = true;
               } else {
                  red = fromR + rangeR * (blue & 255) / 255;
                  green = fromG + rangeG * (blue & 255) / 255;
                  blue = fromB + rangeB * (blue & 255) / 255;
               }
            }

            if(keyMagenta && transparent && red == 255 && blue == 255 && green == 0) {
               clear = true;
            }

            // Entry 0 marks a clear colour, so pixels that use it are left as they are.
            if(clear) {
               this.scratchColors[color] = 0;
            } else {
               this.scratchColors[color] = this.findOrAddColor((byte)red, (byte)green, (byte)blue);
            }
         }
      }

      // Rows are run-length encoded: a set bit starts a repeated colour, a clear bit a run of literal indices.
      int repeatBits = reader.readBits(3);
      // Each run's length field is repeatBits wide when its flag bit is 1, and literalBits wide
      // otherwise.
      int literalBits = reader.readBits(3);

      // Discards whole rows above the clipped top by reading runs until sourceWidth columns are
      // used up.
      for(; skipY > 0; --skipY) {
         int run;
         for(int column = 0; column < sourceWidth; column += run) {
            if(reader.readBits(1) != 0) {
               run = reader.readBits(repeatBits);
               reader.skipBits(indexBits);
            } else {
               run = reader.readBits(literalBits);
               reader.skipBits(run * indexBits);
            }
         }
      }

      int errorRow = top * this.width + left;
      int pixelRow = top * this.width + left;
      int stride = this.width;

      for(; frameHeight > 0; --frameHeight) {
         int errorPos = errorRow;
         errorRow += stride;
         int pixelPos = pixelRow;
         pixelRow += stride;
         // remaining counts source columns whose runs are still unread. toSkip consumes the
         // left-clipped columns and may split a run.
         int remaining = rowLength;
         int toSkip = skipX;
         int repeat;
         int run;

         // Stops at the first run that reaches past the clipped columns. A partly skipped literal
         // run drops its first toSkip indices, e.g. length 5 with toSkip 2 leaves run 3.
         while(true) {
            if((repeat = reader.readBits(1)) != 0) {
               int length = reader.readBits(repeatBits);
               remaining -= length;
               if(length <= toSkip) {
                  toSkip -= length;
                  reader.skipBits(indexBits);
                  continue;
               }

               run = length - toSkip;
            } else {
               int length = reader.readBits(literalBits);
               remaining -= length;
               if(length <= toSkip) {
                  toSkip -= length;
                  reader.skipBits(indexBits * length);
                  continue;
               }

               run = length - toSkip;
               reader.skipBits(indexBits * toSkip);
            }

            break;
         }

         // columnsLeft counts the visible columns; any run that reaches it or goes beyond finishes
         // the visible part of the row.
         int columnsLeft = frameWidth;
         if(deltaMode) {
            while(true) {
               if(repeat != 0) {
                  // A delta-mode repeat adds one signed delta to each errorBuf entry it covers; a
                  // delta of 0 only advances.
                  short delta = (short)this.scratchColors[reader.readBits(indexBits)];
                  if(run >= columnsLeft) {
                     if(delta != 0) {
                        while(columnsLeft-- != 0) {
                           this.errorBuf[errorPos++] += delta;
                        }
                     }
                     break;
                  }

                  columnsLeft -= run;
                  if(delta == 0) {
                     errorPos += run;
                  } else {
                     while(run-- != 0) {
                        this.errorBuf[errorPos++] += delta;
                     }
                  }
               } else {
                  if(run >= columnsLeft) {
                     // Literal indices past the right edge are skipped so the reader stays
                     // aligned.
                     int excess = run - columnsLeft;

                     while(columnsLeft-- != 0) {
                        this.errorBuf[errorPos++] += this.scratchColors[reader.readBits(indexBits)];
                     }

                     reader.skipBits(excess * indexBits);
                     break;
                  }

                  columnsLeft -= run;

                  while(run-- != 0) {
                     this.errorBuf[errorPos++] += this.scratchColors[reader.readBits(indexBits)];
                  }
               }

               repeat = reader.readBits(1);
               run = reader.readBits(repeat != 0?repeatBits:literalBits);
               remaining -= run;
            }
         } else {
            while(true) {
               if(repeat != 0) {
                  // A value of 0 (clear) leaves pixels as they are, for repeats and literals
                  // alike.
                  byte value = this.scratchColors[reader.readBits(indexBits)];
                  if(run >= columnsLeft) {
                     if(value != 0) {
                        while(columnsLeft-- != 0) {
                           this.pixels[pixelPos++] = value;
                        }
                     }
                     break;
                  }

                  columnsLeft -= run;
                  if(value == 0) {
                     pixelPos += run;
                  } else {
                     while(run-- != 0) {
                        this.pixels[pixelPos++] = value;
                     }
                  }
               } else {
                  if(run >= columnsLeft) {
                     int excess = run - columnsLeft;

                     while(columnsLeft-- != 0) {
                        byte value;
                        if((value = this.scratchColors[reader.readBits(indexBits)]) != 0) {
                           this.pixels[pixelPos] = value;
                        }

                        ++pixelPos;
                     }

                     reader.skipBits(excess * indexBits);
                     break;
                  }

                  columnsLeft -= run;

                  while(run-- != 0) {
                     byte value;
                     if((value = this.scratchColors[reader.readBits(indexBits)]) != 0) {
                        this.pixels[pixelPos] = value;
                     }

                     ++pixelPos;
                  }
               }

               repeat = reader.readBits(1);
               run = reader.readBits(repeat != 0?repeatBits:literalBits);
               remaining -= run;
            }
         }

         // Reads the runs of the clipped right part until remaining reaches 0, which expects each
         // row's run lengths to add up exactly to rowLength.
         int length;
         for(; remaining != 0; remaining -= length) {
            if(reader.readBits(1) != 0) {
               length = reader.readBits(repeatBits);
               reader.skipBits(indexBits);
            } else {
               length = reader.readBits(literalBits);
               reader.skipBits(indexBits * length);
            }
         }
      }
   }
}
