/*
 * Consumes a primitive long without boxing it; accept may throw any Exception.
 */
package function;

public interface ThrowingLongConsumer {

    void accept(long t) throws Exception;
}
