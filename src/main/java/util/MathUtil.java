package util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Number formatting for download sizes and progress.
 */
public class MathUtil {

    /** One decimal place, e.g. 12.3. */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    private MathUtil() {
    }

    /**
     * dividend / divisor as decimal text, e.g. divide(3145728, 1048576, 2, BigDecimal.ROUND_HALF_EVEN)
     * gives "3.00".
     *
     * @param roundingMode one of the BigDecimal.ROUND_* values
     */
    @SuppressWarnings("deprecation")
    public static String divide(long dividend, long divisor, int scale, int roundingMode) {
        return BigDecimal.valueOf(dividend).divide(BigDecimal.valueOf(divisor), scale, roundingMode).toPlainString();
    }
}
