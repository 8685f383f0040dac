/*
 * Maps a primitive int index to a non-null value; apply may throw any Exception.
 */
package function;

import androidx.annotation.NonNull;

public interface ThrowingIntFunction<T> {


    @NonNull T apply(int index) throws Exception;
}
