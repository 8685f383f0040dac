/*
 * Four-argument function whose apply may throw any Exception; its arguments and result are marked
 * non-null.
 */
package function;

import androidx.annotation.NonNull;

public interface ThrowingFunction4<T1, T2, T3, T4, R> {

    @NonNull R apply(@NonNull T1 t1, @NonNull T2 t2, @NonNull T3 t3, @NonNull T4 t4) throws Exception;
}
