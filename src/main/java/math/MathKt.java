package math;

import kotlin.SinceKotlin;

@kotlin.Metadata(bv = {1, 0, 3}, d1 = {"he/c", "he/d"}, d2 = {}, k = 4, mv = {1, 4, 0})
public final class MathKt {
    public static final double E = 2.718281828459045d;
    public static final double PI = 3.141592653589793d;

    private MathKt() {
    }

    // These empty methods only carry the @SinceKotlin annotation for the constant of the same
    // name.
    @SinceKotlin(version = "1.2")
    public static void E$annotations() {
    }

    @SinceKotlin(version = "1.2")
    public static void PI$annotations() {
    }
}
