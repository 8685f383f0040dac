/*
 * Holds ten int slots plus a bit mask recording which slots were written, so a stored zero can be
 * told apart from an absent value. setValue sets the mask bit, and the typed getters check isSet
 * first, falling back to a caller default, -1 or UNSET when the slot was never written. copyFrom
 * merges another set into this one, and clear resets both the mask and the values.
 */
package app.bitset;

import java.util.Arrays;

public final class SlotSet
{
   public static final int UNSET;

   public static final int INDEX_ONE;

   public static final int INDEX_TWO;

   public static final int INDEX_FOUR;

   public static final int INDEX_FIVE;

   public static final int INDEX_SIX;

   public static final int INDEX_SEVEN;

   /**
    * Length of the values array; setValue ignores indexes outside 0 to SLOT_COUNT - 1.
    */
   public static final int SLOT_COUNT;

   private final int[] values;

   // Bit i is set when values[i] holds an explicitly set value.
   private int mask;

   static
   {
      SLOT_COUNT = 10;
      // Returned by getMaxValue when slot INDEX_SEVEN has not been set.
      UNSET = 65535;
      INDEX_ONE = 1;
      INDEX_TWO = 2;
      INDEX_FOUR = 4;
      INDEX_FIVE = 5;
      INDEX_SIX = 6;
      INDEX_SEVEN = 7;
   }

   public SlotSet()
   {
      this.values = new int[SLOT_COUNT];
   }

   public void clear()
   {
      mask = 0;
      final int[] slots = this.values;
      Arrays.fill(slots, 0);
   }

   /**
    * Reads the raw slot without checking the mask, so an unwritten slot reads as 0.
    */
   public int getValue(final int index)
   {
      return values[index];
   }

   public boolean resolveBoolean(final boolean value)
   {
      final int result;

      if (isSet(INDEX_TWO))
      {
         result = values[INDEX_TWO];
      }
      else
      {
         result = value ? 1 : 0;
      }

      // Only a stored 1 means true; a stored 2 yields false.
      return result == 1;
   }

   public int getPrimary()
   {
      final int result;

      if (isSet(INDEX_ONE))
      {
         result = values[INDEX_ONE];
      }
      else
      {
         result = -1;
      }

      return result;
   }

   public int getMaxValue()
   {
      final int result;

      if (isSet(INDEX_SEVEN))
      {
         result = values[INDEX_SEVEN];
      }
      else
      {
         result = UNSET;
      }

      return result;
   }

   public int resolveFour(final int value)
   {
      final int result;

      if (isSet(INDEX_FOUR))
      {
         result = values[INDEX_FOUR];
      }
      else
      {
         result = value;
      }

      return result;
   }

   public int resolveFive(final int value)
   {
      final int result;

      if (isSet(INDEX_FIVE))
      {
         result = values[INDEX_FIVE];
      }
      else
      {
         result = value;
      }

      return result;
   }

   public int resolveSix(final int value)
   {
      final int result;

      if (isSet(INDEX_SIX))
      {
         result = values[INDEX_SIX];
      }
      else
      {
         result = value;
      }

      return result;
   }

   public boolean isSet(final int index)
   {
      // For index 2 the probe bit is 1 << 2 = 4, so a mask of 0b0100 reports slot 2 as set.
      return ((1 << index) & mask) != 0;
   }

   /**
    * Copies only the slots marked set in the source; slots the source lacks keep their current
    * values and mask bits here.
    */
   public void copyFrom(final SlotSet slots)
   {
      for (int w = 0; w < SLOT_COUNT; w++)
      {
         if (slots.isSet(w))
         {
            final int value = slots.getValue(w);

            setValue(w, value);
         }
      }
   }

   public SlotSet setValue(final int index, final int value)
   {
      // An out-of-range index is dropped without error, and the mask stays unchanged.
      if ((index >= 0) && (index < values.length))
      {
         this.mask = (1 << index) | this.mask;

         values[index] = value;
      }

      return this;
   }

   public int size()
   {
      // Counts set slots, not non-zero values; a mask of 0b10010 gives 2.
      return Integer.bitCount(mask);
   }
}
