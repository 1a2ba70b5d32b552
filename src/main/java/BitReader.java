/**
 * Reads bit fields, most significant bit first, from the byte array given to setSource, keeping a
 * byte index and a 0–7 bit offset that reads, skips and seeks move together.
 */
final class BitReader
{
   private byte[] bytes;
   private int bytePos;
   private int bitPos;
   
   public BitReader() {
      this.bytes = null;
      this.bitPos = 0;
      this.bytePos = 0;
   }

   public final void setSource(byte[] bytes) {
      this.bytes = bytes;
      this.bitPos = 0;
      this.bytePos = 0;
   }

   public static int bitsFor(int i) {
      int bits;
      // Smallest bit count, at least 1, for which 1 << bits reaches i; i = 5 stops at 3 because 8
      // ≥ 5.
      for (bits = 1; 1 << bits < i; bits++){}
      return bits;
   }

   public final int bitPosition() {
      return (this.bytePos << 3) + this.bitPos;
   }

   public final void seekBit(int i) {
      this.bytePos = i >> 3;
      this.bitPos = i & 7;
   }

   public final void alignToByte() {
      if (this.bitPos != 0) {
         ++this.bytePos;
         this.bitPos = 0;
      }
   }

   public final void skipBits(int n) {
      this.bitPos += n;
      this.bytePos += this.bitPos >> 3;
      this.bitPos &= 7;
   }

   public final int readBits(int n) {
      int result;
      // The field fits in the current byte, so it is shifted down and masked; bitPos 2 with n 3
      // yields bits 5..3 of that byte.
      if (8 - this.bitPos >= n) {
         result = (this.bytes[this.bytePos] >> 8 - this.bitPos - n) & ((1 << n) - 1);
         this.bitPos += n;
         if (this.bitPos == 8) {
            ++this.bytePos;
            this.bitPos = 0;
         }
      } else {
         // The field spans bytes: take the low bits left in this byte, then whole bytes, then the
         // top n bits of the last byte, where bitPos ends at n.
         result = this.bytes[this.bytePos] & ((1 << 8 - this.bitPos) - 1);
         n -= 8 - this.bitPos;
         ++this.bytePos;
         for (; n > 7; n -= 8) {
            result = (result << 8) + (this.bytes[this.bytePos] & 0xff);
            ++this.bytePos;
         }
         if (n > 0) {
            result = (result << n) + (this.bytes[this.bytePos] >> 8 - n & ((1 << n) - 1));
         }
         this.bitPos = n;
      }
      return result;
   }
}
