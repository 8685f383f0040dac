package sequence;

@kotlin.Metadata(
   bv = {1, 0, 3},
   d1 = {"kotlin/sequences/d", "ne/n", "kotlin/sequences/SequencesKt__SequencesKt",
         "kotlin/sequences/SequencesKt___SequencesJvmKt", "kotlin/sequences/SequencesKt___SequencesKt"},
   d2 = {},
   k = 4,
   mv = {1, 4, 0}
)
public final class SequenceUtilsKt {
   // Holds no members of its own; the private constructor blocks instantiation. The stdlib part
   // it once extended is package-private, so sequence helpers are reached through kotlin.sequences.SequencesKt.
   private SequenceUtilsKt() {
   }
}
