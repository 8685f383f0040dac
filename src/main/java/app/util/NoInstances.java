/*
 * A final class whose private constructor prevents instances.
 */
package app.util;

@SuppressWarnings("WeakerAccess")
public final class NoInstances {

    private NoInstances() {
    }
}
