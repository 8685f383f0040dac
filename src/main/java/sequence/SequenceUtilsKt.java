package sequence;

import kotlin.sequences.SequencesKt___SequencesKt;

@kotlin.Metadata(
   bv = {1, 0, 3},
   d1 = {"kotlin/sequences/d", "ne/n", "kotlin/sequences/SequencesKt__SequencesKt",
         "kotlin/sequences/SequencesKt___SequencesJvmKt", "kotlin/sequences/SequencesKt___SequencesKt"},
   d2 = {},
   k = 4,
   mv = {1, 4, 0}
)
public final class SequenceUtilsKt extends SequencesKt___SequencesKt {
   // Holds no members of its own; the private constructor blocks instantiation, and sequence
   // helpers come from the inherited class.
   private SequenceUtilsKt() {
   }
}
