/*
 * Base type for small linear solvers that read flat coefficient arrays, fill out and return a
 * double. Two shared defaults cover the 2x3 and 3x4 layouts.
 */
package net.sf.ralnorex.util;

public abstract class LinearSolver {
  
  public static final LinearSolver DEFAULT_2x3 = new LinearSolver2x3();
  public static final LinearSolver DEFAULT_3x4 = new LinearSolver3x4();
  
  protected LinearSolver() {}
  
  public abstract double solve(double[] a, double[] b, double[] out);

}
