/**
 * Two slots of strings encoded against a code tree. Each table slot keeps bit offsets into its
 * data and decodes with the tree held in the blob slot named by bankIds.
 */
final class StringTable
{
   private BitReader bits = new BitReader();
   private byte[][] blobs;
   private byte[][] data;
   private short[] counts;
   private short[] bankIds;
   private short[][] widths;
   private int[][] offsets;
   private gs60cpd game;
   private String[] names;
   private String suffix;
   private String[] loadedNames;
   
   /**
    * Attaches the game and initializes all slots.
    *
    * @param game the MIDlet that loads the resources
    */
   public final void attach(gs60cpd game) {
      this.game = game;

      counts = new short[2];
      bankIds = new short[2];
      loadedNames = new String[2];
      offsets = new int[2][];
      widths = new short[2][];
      data = new byte[2][];
      names = new String[2];
      blobs = new byte[2][];

      for (int i = 0; i < 2; ++i) {
         counts[i] = 0;
         offsets[i] = null;
         widths[i] = null;
         data[i] = null;
      }
   }

   /**
    * Attempts to reload all tables and blobs after changing language suffix.
    *
    * @param suffix new language suffix
    */
   public final void setSuffix(String suffix) {
      // Only slots already loaded are reloaded, using their stored names, under the new suffix.
      this.suffix = suffix;

      for (int i = 0; i < 2; ++i) {
         if (blobs[i] != null) {
            loadBlob(i, loadedNames[i]);
         }
      }

      for (int j = 0; j < 2; ++j) {
         if (data[j] != null) {
            loadIndexedTable(
                j,
                bankIds[j],
                names[j]);
         }
      }
   }

   public final boolean loadBlob(int slot, String stringsName) {
      if (blobs[slot] != null) {
         blobs[slot] = null;
      }
      // The old blob is dropped before this check, so a missing resource leaves the slot empty.
      if (!game.resourceExists(stringsName + suffix + ".dat")) {
         return false;
      }
      loadedNames[slot] = stringsName;
      blobs[slot] = game.loadResource(loadedNames[slot] + suffix + ".dat", 0);
      return true;
   }

   /**
    * Load a string table.
    *
    * @param slot string slot id (0-1)
    * @param fileKeyId index of the blob slot used to decode this table
    * @param stringsName base name of the table resource
    * @return true on success, false on fail
    */
   public final boolean loadIndexedTable(int slot, int fileKeyId, String stringsName)
   {
      int bitOffset;
      int lenBits;
      int widthBits;

      // The slot is cleared first, so on a missing resource it stays empty with count 0.
      counts[slot] = 0;
      offsets[slot] = null;
      widths[slot] = null;
      data[slot] = null;
      if (!game.resourceExists(stringsName + this.suffix + ".dat")) {
         return false;
      }
      names[slot] = stringsName;
      data[slot] = game.loadResource(names[slot] + this.suffix + ".dat", 0);
      bankIds[slot] = (short) fileKeyId;
      bits.setSource(data[slot]);
      // The header holds a 16-bit count, a 16-bit length-field size and a 16-bit width-field size.
      // Then, per string, come a width field and a bit length.
      counts[slot] = (short) bits.readBits(16);
      offsets[slot] = new int[counts[slot]];
      widths[slot] = new short[counts[slot]];
      lenBits = bits.readBits(16);
      widthBits = bits.readBits(16);
      // String bits start after the 48-bit header and the index. For example, count 3, lenBits 10
      // and widthBits 6 give 48 + 16 * 3 = 96.
      bitOffset = bits.bitPosition() + (lenBits + widthBits) * counts[slot];
      for (int i = 0; i < counts[slot]; ++i) {
         // Each offset is the sum of the string lengths before it.
         offsets[slot][i] = bitOffset;
         widths[slot][i] = (short) bits.readBits(widthBits);
         bitOffset += bits.readBits(lenBits);
      }
      return true;
   }

   /**
    * Get a string from a loaded string table.
    *
    * @param slot string slot id (0-1)
    * @param id string index in slot
    *
    * @return the decompressed item as a string
    */
   public final String readString(int slot, int id) {
      // The blob in slot bankIds[slot] must be loaded. It begins with a 10-bit symbol width,
      // followed by the tree.
      game.codeTree = blobs[bankIds[slot]];
      bits.setSource(data[slot]);
      bits.seekBit(offsets[slot][id]);
      StringBuffer buffer = new StringBuffer(widths[slot][id]);
      game.blobReader.setSource(game.codeTree);
      int symbolBits = game.blobReader.readBits(10);
      char ch;
      do {
         // walk the code tree from its root, steered by the table's bits
         game.blobReader.seekBit(10);
         // Every node is a 1-bit leaf flag plus symbolBits: a subtree size at inner nodes, or the
         // character at leaves. A table bit of 0 enters the left child, which follows directly. A
         // bit of 1 skips the left subtree; for example, 3 nodes with symbolBits 8 skip 27 bits.
         while (game.blobReader.readBits(1) == 0) {
            if (bits.readBits(1) != 0) {
               int skip = game.blobReader.readBits(symbolBits);
               game.blobReader.skipBits(skip * (symbolBits + 1));
               continue;
            }
            game.blobReader.skipBits(symbolBits);
         }
         // Character 0 ends the string and is not appended. Table bits run on continuously from
         // one character to the next.
         if ((ch = (char) game.blobReader.readBits(symbolBits)) != '\0') {
            buffer.append(ch);
         }
      } while (ch != '\0');
      return buffer.toString();
   }

   /**
    * Decodes the same way as readString but appends to the caller's buffer.
    */
   public final void readStringInto(StringBuffer buffer, int slot, int itemId) {
      game.codeTree = blobs[bankIds[slot]];
      bits.setSource(data[slot]);
      bits.seekBit(offsets[slot][itemId]);
      game.blobReader.setSource(game.codeTree);
      int symbolBits = game.blobReader.readBits(10);
      char ch;
      do {
         // walk the code tree from its root, steered by the table's bits
         game.blobReader.seekBit(10);
         while (game.blobReader.readBits(1) == 0) {
            if (bits.readBits(1) != 0) {
               int skip = game.blobReader.readBits(symbolBits);
               game.blobReader.skipBits(skip * (symbolBits + 1));
               continue;
            }
            game.blobReader.skipBits(symbolBits);
         }
         if ((ch = (char) game.blobReader.readBits(symbolBits)) != '\0') {
            buffer.append(ch);
         }
      } while (ch != '\0');
   }
}
