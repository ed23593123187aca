/*
 * Decimal arithmetic on a long mantissa and a base-10 exponent, value = mantissa × 10^exponent.
 * Binary operations first align exponents, raising one mantissa by 10 while it stays below LIMIT
 * and otherwise dropping digits from the other, then guard against long overflow, returning a copy
 * of the NaN sentinel where that fails. log is built from divide, multiply and add through a
 * series for values below one. Arithmetic returns new objects, while toString, normalize and abs
 * change the receiver.
 */
package decoder;

public final class Decimal {

    /**
     * floor(Long.MAX_VALUE / 100): a mantissa below it, times 10, stays under Long.MAX_VALUE / 10.
     */
    private long LIMIT = 92233720368547758L;

    /**
     * Both parts at Long.MAX_VALUE; isNaN matches it by value and operations hand out copies of
     * it.
     */
    private static final Decimal NAN = new Decimal(Long.MAX_VALUE, Long.MAX_VALUE);
    public static final Decimal PI = new Decimal(3141592653589793238L, -18);

    public static final Decimal ZERO = new Decimal();
    public static final Decimal ONE = new Decimal(1);
    public static final Decimal TWO = PI.divideByLong(2);
    public static final Decimal THREE = TWO.divideByLong(3);
    /**
     * Negated ln 2 as mantissa × 10^-19; lnPositive adds it once per doubling it has to undo.
     */
    public static final Decimal NEG_LN2 = new Decimal(-6931471805599453094L, -19);

    static {
        new Decimal(1732050807568877294L, -18);
        new Decimal(271828182845904512L, -17);
        new Decimal(2302585092994045684L, -18);
        TWO.divideByLong(2);
        THREE.divideByLong(2);
        PI.multiplyLong(2);
        PI.multiplyLong(4);
    }

    public long mantissa;
    public long exponent;

    public Decimal() {
        this.exponent = 0;
        this.mantissa = 0;
    }

    public Decimal(long initValue) {
        this.mantissa = initValue;
        this.exponent = 0;
    }

    public final void setValue(long initValue) {
        this.LIMIT = 92233720368547758L;
        this.mantissa = initValue;
        this.exponent = 0;
    }

    /**
     * A zero mantissa always gets exponent 0, so zeros built here share one form.
     */
    private Decimal(long value, long power) {
        this.mantissa = value;

        if (this.mantissa == 0)
            this.exponent = 0;
        else
            this.exponent = power;
    }

    private Decimal(Decimal value) {
        this.mantissa = value.mantissa;

        if (this.mantissa == 0)
            this.exponent = 0;
        else
            this.exponent = value.exponent;
    }

    /**
     * Scales to exponent 0, dividing by 10 per step for negative exponents so fractions truncate
     * toward zero; e.g. 1234 with exponent -2 gives 12.
     */
    public final long toLong () {
        long result = 0;
        long value = this.exponent;
        long compValue = this.mantissa;
        while (value != 0) {
            if (value < 0) {
                compValue /= 10;
                value++;
            } else {
                compValue *= 10;
                value--;
            }
        }
        result = compValue;
        return result;
    }

    private boolean isNaN() {
        if ((this.mantissa == NAN.mantissa) && (this.exponent == NAN.exponent))
            return true;
        else
            return false;
    }

    public final String toString() {
        if (this.isNaN())
            return "NaN";


        // Changes this object in place, stripping trailing zeros so the branches below see the
        // shortest mantissa.
        this.normalize();

        String mantStr = new Long(this.mantissa).toString();
        int mantLen = mantStr.length();
        int decPos = 0;
        boolean mantNeg = false;

        // The sign is taken off the digits and put back at the end; mantLen drops by one after
        // substring has used the old length.
        if (this.mantissa < 0) {
            decPos = mantLen - 1;
            mantNeg = true;
            mantStr = mantStr.substring(1, mantLen--);
        }

        StringBuffer out = new StringBuffer();
        // A negative exponent places a decimal point: 12345 with exponent -2 gives 123.45, and 5
        // with exponent -3 gives 0.005.
        if (this.exponent < 0) {
            decPos = (int) Math.abs(this.exponent);
            if (decPos < mantLen) {
                out.append(mantStr.substring(0, mantLen - decPos));
                out.append(".");
                out.append(mantStr.substring(mantLen - decPos));
            } else {
                int i;
                out.append(mantStr);
                for (i = 0; i < (decPos - mantLen); i++) {
                    out.insert(0, "0");
                }
                out.insert(0, "0.");
            }
        } else if ((mantLen + this.exponent) > 6) {
            out.append(mantStr.charAt(0));
            if (mantStr.length() > 1) {
                out.append(".");
                out.append(mantStr.substring(1));
            } else {
                out.append(".0");
            }
            out.append("E" + (mantLen - 1 + this.exponent));
        } else {
            out.append(mantStr);
            int ix = 0;
            while (ix < this.exponent) {
                out.append("0");
                ix++;
            }
        }
        String retValue = out.toString();
        if (mantNeg)
            retValue = "-" + retValue;
        return retValue;
    }

    /**
     * Example: 1.5 as (15, -1) plus 2 as (2, 0) raises 2 to (20, -1) and returns (35, -1).
     */
    private Decimal add(final Decimal value) {
        if (value.isEqual(Decimal.ZERO)) {
            return new Decimal(this);
        }

        long localPower = this.exponent;
        long valuePower = value.exponent;
        long localValue = this.mantissa;
        long compValue = value.mantissa;
        // A mantissa already at LIMIT is not raised; the other one is divided instead and loses
        // its low digits.
        while (localPower != valuePower) {
            if (localPower > valuePower) {
                if (Math.abs(localValue) < this.LIMIT) {
                    localValue *= 10;
                    localPower--;
                } else {
                    compValue /= 10;
                    valuePower++;
                }
            } else if (localPower < valuePower) {
                if (Math.abs(compValue) < this.LIMIT) {
                    compValue *= 10;
                    valuePower--;
                } else {
                    localValue /= 10;
                    localPower++;
                }
            }
        }
        // If the aligned sum would overflow, both mantissas drop one digit and the exponent rises
        // once; a sum that still overflows gives NaN.
        if (((localValue > 0) && (compValue > (Long.MAX_VALUE - localValue)))
                || ((localValue < 0) && (compValue < (Long.MIN_VALUE - localValue)))) {
            localValue /= 10;
            localPower++;
            compValue /= 10;
        }

        if ((localValue > 0) && (compValue > (Long.MAX_VALUE - localValue))) {
            return new Decimal(NAN);
        } else if ((localValue < 0) && (compValue < (Long.MIN_VALUE - localValue))) {
            return new Decimal(NAN);
        } else {
            return new Decimal(localValue + compValue, localPower);
        }
    }

    private Decimal subtract(final Decimal value) {
        if (value.isEqual(Decimal.ZERO)) {
            return new Decimal(this.mantissa, this.exponent);
        } else {
            // Adds the value with its mantissa negated.
            return this.add(new Decimal(-value.mantissa, value.exponent));
        }
    }

    private Decimal multiplyLong(long value) {
        return this.multiply(new Decimal(value, 0));
    }

    private Decimal multiply(Decimal value) {
        if (value.isEqual(Decimal.ZERO) || this.isEqual(Decimal.ZERO)) {
            return new Decimal(Decimal.ZERO);
        } else if (value.isEqual(Decimal.ONE)) {
            return new Decimal(this);
        } else {
            // the rescaling below works on copies, so neither operand changes
            Decimal local = new Decimal(this);
            value = new Decimal(value);
            boolean localNeg = false;
            boolean valueNeg = false;
            if (local.mantissa < 0) {
                localNeg = true;
                local.mantissa = -local.mantissa;
            }
            if (value.mantissa < 0) {
                valueNeg = true;
                value.mantissa = -value.mantissa;
            }
            // Divides the larger mantissa by 10, raising its exponent, until the product of
            // magnitudes fits in a long; e.g. 3e18 times 5 cuts the left side to 3e17 with
            // exponent 1, giving 1.5e18 with exponent 1.
            while (true) {
                if (value.mantissa > local.mantissa) {
                    if ((Long.MAX_VALUE / local.mantissa) < value.mantissa) {
                        value.mantissa /= 10;
                        value.exponent++;
                    } else {
                        break;
                    }
                } else {
                    if ((Long.MAX_VALUE / value.mantissa) < local.mantissa) {
                        local.mantissa /= 10;
                        local.exponent++;
                    } else {
                        break;
                    }
                }
            }
            if (localNeg)
                local.mantissa = -local.mantissa;
            if (valueNeg)
                value.mantissa = -value.mantissa;

            long newPower = local.exponent + value.exponent;
            long newValue = local.mantissa* value.mantissa;
            return new Decimal(newValue, newPower);
        }
    }

    private Decimal divideByLong(long value) {
        return this.divide(new Decimal(value, 0));
    }

    public final Decimal divide(Decimal value) {
        if (value.isEqual(Decimal.ONE)) {
            return new Decimal(this);
        }
        long newPower = (this.exponent) - (value.exponent);

        long currentValue = 0;
        long compValue = value.mantissa;

        // Division by zero gives NaN.
        if (compValue == 0)
            return new Decimal(NAN);

        long newValue = this.mantissa;

        if (newValue == 0)
            return new Decimal(Decimal.ZERO);

        // Long division one decimal digit per pass: add the quotient digit, keep the remainder,
        // then raise the remainder by 10 and lower the exponent; e.g. 1 / 4 gives digit 2 from 10,
        // then digit 5 from 20 with remainder 0, returning 25 with exponent -2.
        while (true) {
            currentValue = (currentValue + (newValue / compValue));
            newValue = newValue % compValue;
            // Stops on an exact result or once the quotient nears Long.MAX_VALUE / 10, where
            // another digit would overflow.
            if (newValue == 0 || Math.abs(currentValue) > 922337203685477580L) {
                break;
            } else {
                // A remainder too large to raise by 10 shortens the divisor instead, which scales
                // the quotient the same way.
                if (Math.abs(newValue) > 922337203685477580L) {
                    compValue /= 10;
                    newPower--;
                } else {
                    newValue *= 10;
                    newPower--;
                }
                currentValue = currentValue * 10;
            }
        }
        Decimal retValue = new Decimal(currentValue, newPower);
        retValue.normalize();
        return retValue;
    }

    /**
     * The zero check matters: 0 % 10 is 0, so the loop would never end. Example: 1200 with
     * exponent 0 becomes 12 with exponent 2.
     */
    private void normalize() {
        if (this.mantissa == 0)
            return;

        while (((this.mantissa % 10) == 0)) {
            this.mantissa /= 10;
            this.exponent++;
        }
    }

    /**
     * Aligns exponents the same way as add, then compares the mantissas.
     */
    private boolean isGreater(Decimal value) {

        long powLocal = this.exponent;
        long powValue = value.exponent;

        long MantissaLocal = this.mantissa;
        long MantissaValue = value.mantissa;

        while (powLocal != powValue) {
            if (powLocal > powValue) {
                if (Math.abs(MantissaLocal) < this.LIMIT) {
                    MantissaLocal *= 10;
                    powLocal--;
                } else {
                    MantissaValue /= 10;
                    powValue++;
                }
            } else if (powLocal < powValue) {
                if (Math.abs(MantissaValue) < this.LIMIT) {
                    MantissaValue *= 10;
                    powValue--;
                } else {
                    MantissaLocal /= 10;
                    powLocal++;
                }
            }
        }

        if (MantissaLocal > MantissaValue)
            return true;
        else
            return false;

    }

    /**
     * Same alignment as isGreater with the comparison reversed.
     */
    public final boolean isLess(Decimal value) {

        long powLocal = this.exponent;
        long powValue = value.exponent;

        long MantissaLocal = this.mantissa;
        long MantissaValue = value.mantissa;

        while (powLocal != powValue) {
            if (powLocal > powValue) {
                if (Math.abs(MantissaLocal) < this.LIMIT) {
                    MantissaLocal *= 10;
                    powLocal--;
                } else {
                    MantissaValue /= 10;
                    powValue++;
                }
            } else if (powLocal < powValue) {
                if (Math.abs(MantissaValue) < this.LIMIT) {
                    MantissaValue *= 10;
                    powValue--;
                } else {
                    MantissaLocal /= 10;
                    powLocal++;
                }
            }
        }

        if (MantissaLocal < MantissaValue)
            return true;
        else
            return false;

    }

    private boolean isEqual(Decimal value) {

        long powLocal = this.exponent;
        long powValue = value.exponent;
        long MantissaLocal = this.mantissa;
        long MantissaValue = value.mantissa;

        if ((MantissaLocal == 0) && (MantissaValue == 0))
            return true;

        if ((MantissaLocal == MantissaValue) && (powLocal == powValue))
            return true;

        // Exponents more than 20 apart count as unequal without any scaling.
        long powerDifference = powLocal - powValue;
        if (powerDifference < -20 || powerDifference > 20) {
            return false;
        }

        // Example: (10, 0) against (1, 1) raises 1 to 10 at exponent 0 and reports equal.
        while (powLocal != powValue) {
            if (powLocal > powValue) {
                if (Math.abs(MantissaLocal) < this.LIMIT) {
                    MantissaLocal *= 10;
                    powLocal--;
                } else {
                    MantissaValue /= 10;
                    powValue++;
                }
            } else if (powLocal < powValue) {
                if (Math.abs(MantissaValue) < this.LIMIT) {
                    MantissaValue *= 10;
                    powValue--;
                } else {
                    MantissaLocal /= 10;
                    powLocal++;
                }
            }
        }

        if (MantissaLocal == MantissaValue)
            return true;
        else
            return false;
    }

    private Decimal negate() {
        return new Decimal(-this.mantissa, this.exponent);
    }


    private static Decimal lnPositive(final Decimal x) {
        if (!x.isGreater(Decimal.ZERO)) {
            return new Decimal(NAN);
        }

        Decimal sum = new Decimal(Decimal.ZERO);
        Decimal xLocal = x;

        int powerOf2 = 0;
        // Doubles x until it reaches 1, counting n; an x below 1 ends in [1, 2).
        while (xLocal.isGreater(Decimal.ZERO) && xLocal.isLess(Decimal.ONE)) {
            xLocal = xLocal.multiplyLong(2);
            powerOf2++;
        }

        // Halving once gives y in [0.5, 1) with x = y × 2^-(n-1), so ln x = ln y − (n−1)·ln 2,
        // applied by the NEG_LN2 loop.
        Decimal y = xLocal.divideByLong(2);
        powerOf2--;
        // Series ln y = 2·Σ z^k/k over odd k with z = (y−1)/(y+1); k runs 1, 3, …, 49, so 25 terms
        // are summed.
        Decimal value = y.subtract(Decimal.ONE).divide(y.add(Decimal.ONE));
        Decimal valuePow = new Decimal(value);
        Decimal squared = valuePow.multiply(value);

        long k = 1;
        while (k < 50) {
            sum = sum.add(valuePow.divideByLong(k));
            valuePow = valuePow.multiply(squared);
            k += 2;
        }
        sum = sum.multiplyLong(2);

        // Example: for x = 0.25, n is 2, y is 0.5 and z is −1/3; the series gives about −0.693 and
        // one NEG_LN2 brings it to about −1.386.
        int ix = 0;
        while (ix < powerOf2) {
            sum = sum.add(NEG_LN2);
            ix++;
        }
        return sum;
    }

    public static Decimal log(final Decimal x) {
        // Zero and negative inputs give NaN.
        if (!x.isGreater(Decimal.ZERO)) {
            return new Decimal(NAN);
        }

        if (x.isEqual(Decimal.ONE)) {
            return new Decimal(Decimal.ZERO);
        }

        // Values above 1 use ln x = −ln(1/x), so lnPositive only sees arguments in (0, 1).
        if (x.isGreater(Decimal.ONE)) {

            return Decimal.lnPositive(Decimal.ONE.divide(x)).negate();
        }
        return Decimal.lnPositive(x);
    }

    /**
     * Changes this object in place rather than returning a copy.
     */
    public final void abs() {
        if (this.mantissa < 0) {
            this.mantissa = -this.mantissa;
        }
    }

}
