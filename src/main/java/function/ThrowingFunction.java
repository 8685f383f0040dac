/*
 * One-argument function whose apply may throw any Exception; only the argument is marked non-null.
 */
package function;

import androidx.annotation.NonNull;

public interface ThrowingFunction<T, R> {

    R apply(@NonNull T value) throws Exception;
}
