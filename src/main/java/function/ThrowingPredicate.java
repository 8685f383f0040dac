/*
 * Tests a non-null value for a boolean result; test may throw any Exception.
 */
package function;

import androidx.annotation.NonNull;

public interface ThrowingPredicate<T> {

    boolean test(@NonNull T value) throws Exception;
}
