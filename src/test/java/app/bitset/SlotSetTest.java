/*
 * One test drives a SlotSet through its fresh defaults, setting slots, copyFrom and clear, and
 * checks values and size at each stage.
 */
package app.bitset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlotSetTest {

    /** An unset slot resolves to the caller's default (or the fixed fallback); a set one, even to 0, to its value. */
    @Test
    public void setSlotsWinOverDefaultsAndMergeKeepsUnsetOnes() {
        SlotSet ours = new SlotSet();
        assertEquals(-1, ours.getPrimary());
        assertEquals(SlotSet.UNSET, ours.getMaxValue());
        assertEquals(9, ours.resolveFour(9));
        assertTrue(ours.resolveBoolean(true));

        ours.setValue(SlotSet.INDEX_FOUR, 0).setValue(SlotSet.INDEX_SEVEN, 1 << 20).setValue(SlotSet.INDEX_TWO, 0);
        // SLOT_COUNT is past the last slot: size stays 3 after four setValue calls, so this call
        // adds none.
        ours.setValue(SlotSet.SLOT_COUNT, 3);
        assertEquals(0, ours.resolveFour(9));
        assertEquals(1 << 20, ours.getMaxValue());
        // INDEX_TWO set to 0 makes resolveBoolean false despite the true default.
        assertFalse(ours.resolveBoolean(true));
        assertEquals(3, ours.size());

        SlotSet theirs = new SlotSet().setValue(SlotSet.INDEX_FOUR, 5).setValue(SlotSet.INDEX_ONE, 4096);
        ours.copyFrom(theirs);
        assertEquals(5, ours.resolveFour(9));
        assertEquals(4096, ours.getPrimary());
        assertEquals(1 << 20, ours.getMaxValue());
        // FOUR is overwritten, ONE is added and SEVEN is kept, so 3 set slots become 4.
        assertEquals(4, ours.size());

        ours.clear();
        assertEquals(0, ours.size());
        assertEquals(6, ours.resolveSix(6));
    }
}
