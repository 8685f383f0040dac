/*
 * Kotlin multi-file facade class (metadata kind 4) that cannot be instantiated because of its
 * private constructor.
 */
package media;

import kotlin.Metadata;

@Metadata(
   mv = {1, 4, 0},
   bv = {1, 0, 3},
   d1 = {"qe/h", "qe/i"},
   d2 = {},
   k = 4
)
public final class MediaKt {
   private MediaKt() {
   }
}
