/**
 * Holds 18 integer counters together with a text buffer and a 2065-byte scratch array; reset
 * clears all of them and starts counter 8 at 1000. Every set, and every add through it, caps
 * counters 8 and 9 at 2,000,000,000. appendValue writes a zero counter below index 8 as string 15
 * of game.strings, counters 8 and 9 as money, and every other counter as a plain number.
 */
final class StatTable {

   public StringBuffer text;

   public byte[] scratch;

   private int[] values;

   public final void appendValue(gs60cpd game, StringBuffer buffer, int index) {
      if(index < 8 && this.values[index] == 0) {
         game.strings.readStringInto(buffer, 0, 15);
      } else if(index != 8 && index != 9) {
         buffer.append(this.values[index]);
      } else {
         gs60cpd.appendMoney(buffer, this.values[index]);
      }
   }

   public final void reset() {
      this.text.setLength(0);

      int index;
      for(index = 0; index < 2065; ++index) {
         this.scratch[index] = 0;
      }

      for(index = 0; index < 18; ++index) {
         this.values[index] = 0;
      }

      this.values[8] = 1000;
   }

   public StatTable() {
      super();
      this.text = new StringBuffer(3);
      this.scratch = new byte[2065];
      this.values = new int[18];
      this.reset();
   }

   public final boolean hasText() {
      return this.text.length() != 0;
   }

   public final void add(int index, int amount) {
      this.set(index, this.values[index] + amount);
   }

   public final int get(int index) {
      return this.values[index];
   }

   public final void set(int index, int value) {
      this.values[index] = value;
      if(this.values[8] > 2000000000) {
         this.values[8] = 2000000000;
      }

      if(this.values[9] > 2000000000) {
         this.values[9] = 2000000000;
      }

   }
}
