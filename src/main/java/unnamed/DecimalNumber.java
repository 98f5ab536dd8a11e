package unnamed;

/**
 * Storage for fixed-point decimal numbers
 * NB: Maximum value is 2147483647 and
 * numberOfDecimals is in [0 .. 9]
 */
public final class DecimalNumber {
    private long mantissa;
    private int divisor;
    private int scale;
    private int sign;

    static {
        final int[] equates = {
            0, 0, 1, 0, 5, 0, 3, 1,
            3, 2, 3, 3, 6, 1, 66, 2,
            666, 3, 100123456, 6, 100001234, 4, 999999999, 0
        };
    }

    private void setValue(int newValue) {
        if (newValue < 0) {
            mantissa = -newValue;
            sign = -1;
        } else {
            mantissa = newValue;
            sign = 1;
        }
    }

    private void adjustScale() {
        int tempScale = scale;
        while (mantissa > 2147483647L) {
            mantissa = (mantissa + 5) / 10;
            tempScale--;
        }
        if (tempScale != scale) {
            setScale(tempScale);
        }
    }

    public DecimalNumber(String s) throws NumberFormatException {
        mantissa = 0;
        divisor = 0;
        scale = 0;
        sign = 0;
        int t;
        int fracLength = 0;
        String trimmed = s.trim();
        s = trimmed.length() == 0 ? "0" : trimmed;
        int testSign = 1;
        String fraction = "";
        if (s.charAt(0) == '-') {
            testSign = -1;
            s = s.substring(1);
        }
        int sp;
        if ((sp = s.indexOf('.')) != -1) {
            fraction = s.substring(sp + 1);
            fracLength = fraction.length();
            s = s.substring(0, sp);
        }
        int value = Integer.parseInt(s);
        int i = 0;
        for (i = 0; i < fracLength; ++i) {
            value *= 10;
            if (i < fraction.length()) {
                t = fraction.charAt(i) - 48;
                if (t >= 0 && t <= 9) {
                    value += t;
                } else {
                    throw new NumberFormatException(trimmed);
                }
            }
        }
        value *= testSign;
        setValue(value);
        setScale(fracLength);
    }

    private void setScale(int digitCount) {
        if (digitCount < 0 || digitCount > 9) {
            throw new ArithmeticException("Number out of range");
        }
        scale = digitCount;
        divisor = powerOfTen(digitCount);
    }

    private static int powerOfTen(int digits) {
        int result = 1;
        for (int i = digits--; i > 0; --i) {
            result *= 10;
        }
        return result;
    }

    public final int scaleBy(int n) {
        adjustScale();
        long result = mantissa * n / (long)divisor;
        return (int)(sign * result);
    }

    public final String toString() {
        adjustScale();
        int value = (int)mantissa;
        String sign;
        if (this.sign == 1) {
            sign = "";
        } else {
            sign = "-";
        }
        if (scale == 0) {
            return sign + value;
        }
        int integerPart = value / divisor;
        String fracStr = Integer.toString(value % divisor);
        while (fracStr.length() < scale) {
            fracStr = "0" + fracStr;
        }
        return sign + integerPart + "." + fracStr;
    }
}
