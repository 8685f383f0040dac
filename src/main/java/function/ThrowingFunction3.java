/*
 * Three-argument function whose apply may throw any Exception; its arguments and result are marked
 * non-null.
 */
package function;

import androidx.annotation.NonNull;

public interface ThrowingFunction3<T1, T2, T3, R> {

    @NonNull R apply(@NonNull T1 t1, @NonNull T2 t2, @NonNull T3 t3) throws Exception;
}
