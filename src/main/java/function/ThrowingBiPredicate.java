/*
 * Two-argument predicate whose test may throw any Exception; both arguments are marked non-null.
 */
package function;

import androidx.annotation.NonNull;

public interface ThrowingBiPredicate<T1, T2> {

    boolean test(@NonNull T1 t1, @NonNull T2 t2) throws Exception;
}
