package net.sf.ralnorex.util;

public class QuadraticSolver {
  
  public static QuadraticSolver DEFAULT = new QuadraticSolver();
  
  protected QuadraticSolver() {}

  /**
   * Solves a0 + a1*x + a2*x*x = 0 and writes into x, which needs at least two slots. It returns
   * the number of real roots written; unused slots hold NaN. With a2 and a1 both zero, it returns
   * 0.
   */
  public int solve(double a0, double a1, double a2, double[] x) {
    if (a2 == 0.0) {
      if (a1 != 0.0) {
        x[0] = -a0 / a1;
        x[1] = Double.NaN;
        return 1;
      } else {
        x[0] = Double.NaN;
        x[1] = Double.NaN;
        return 0;
      }
    }
    
    final double discriminant = a1 * a1 - 4.0 * a2 * a0;
    
    if (discriminant > 0.0 && a1 != 0.0) {
      // This form avoids subtracting nearly equal numbers: t is computed with the sign of a1 and
      // the roots are t/a2 and a0/t. For a2=1, a1=-3 and a0=2: D=1, t=2, so the roots are 2 and 1.
      final double t = -0.5 * (a1 + Math.signum(a1) * Math.sqrt(discriminant));
      x[0] = t / a2;
      x[1] =  a0 / t;
      return 2;
    }

    // With a1 zero, a positive discriminant means -a0/a2 is positive, so its square root is real.
    if (discriminant > 0.0 && a1 == 0.0) {
      final double tmp = Math.sqrt(-a0 / a2);
      x[0] =  tmp;
      x[1] = -tmp;
      return 2;
    }
    
    // A double root is reported as two equal entries with a count of 2.
    if (discriminant == 0.0 && a2 != 0.0) {
      final double tmp = -0.5 * a1 / a2;
      x[0] = tmp;
      x[1] = tmp;
      return 2;
    }

    // For a negative discriminant no real roots are counted. x[0] gets the real part and x[1] gets
    // sqrt(-D)/(2*a2), the imaginary part up to sign.
    x[0] = -0.5 * a1 / a2;
    x[1] = 0.5 * Math.sqrt(-discriminant) / a2; 
    return 0;
  }

}
