/*
 * Two policies for checking doubles. WEAK reports a bad value by returning true, while STRICT
 * throws ArithmeticException and otherwise returns false, so a caller can branch on the boolean
 * under either policy. DEFAULT is WEAK. Both policies share one near-zero test.
 */
package net.sf.ralnorex.util;

abstract class NumericSecurity {

  public static final NumericSecurity WEAK = new NumericSecurity() {
    @Override
    public boolean failOnZero(double value) {
      return isCloseToZero(value);
    }
  
    @Override
    public boolean failOnNaN(double value) {
      return Double.isNaN(value);
    }
  
    @Override
    public boolean failOnInf(double value) {
      return Double.isInfinite(value);
    }
  };

  public static final NumericSecurity STRICT = new NumericSecurity() {
    @Override
    public boolean failOnZero(double value) {
      if (isCloseToZero(value)) throw new ArithmeticException("A value is too close to zero: " + value);
      return false;
    }

    @Override
    public boolean failOnNaN(double value) {
      if (Double.isNaN(value)) throw new ArithmeticException("Unexpected NaN value.");
      return false;
    }

    @Override
    public boolean failOnInf(double value) {
      if (Double.isInfinite(value)) throw new ArithmeticException("Unexpected infinity.");
      return false;
    }
  };

  public static final NumericSecurity DEFAULT = WEAK;

  public abstract boolean failOnZero(double value);

  public abstract boolean failOnNaN(double value);

  public abstract boolean failOnInf(double value);

  /**
   * The range is open: 1e-10 itself does not count as near zero. NaN fails both comparisons, so
   * failOnZero does not flag NaN; that needs failOnNaN.
   */
  private static boolean isCloseToZero(double value) {
    final double threshold = 1e-10;
    return value > -threshold & value < threshold;
  }

}
