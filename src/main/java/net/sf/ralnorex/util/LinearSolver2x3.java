/*
 * Handles a 2x3 matrix stored row-major in six doubles, with the second row starting at index 3.
 * skip writes, for each column, the 2x2 determinant of the other two columns. substitution takes
 * the 2x2 system that remains after one column is dropped and writes Cramer's-rule numerators for
 * its two unknowns; it does not divide by the determinant. COLUMNS and SKIPS give the flat indices
 * of one column and of the remaining columns.
 */
package net.sf.ralnorex.util;

class LinearSolver2x3 extends AbstractLinearSolver {

  public static LinearSolver2x3 DEFAULT = new LinearSolver2x3();
  
  private static final int ROWS = 2;
  private static final int COLS = 3;
  
  static final int M00 = 0;
  static final int M01 = 1;
  static final int M02 = 2;
  
  static final int M10 = 3;
  static final int M11 = 4;
  static final int M12 = 5;
  
  /**
   * COLUMNS[c] lists the flat index of column c in row 0 and then row 1.
   */
  static final int[][] COLUMNS = {{M00, M10}, {M01, M11}, {M02, M12}};
  
  /**
   * SKIPS[c] lists the remaining 2x2 block row by row, leaving out column c.
   */
  static final int[][] SKIPS = {{M01, M02, M11, M12}, {M00, M02, M10, M12}, {M00, M01, M10, M11}};
  
  @Override
  protected void skip(double[] in, double[] out, int outStartIndex) {
    double a, b;
  
    final double m00 = in[M00];
    final double m01 = in[M01];
    final double m02 = in[M02];
    final double m10 = in[M10];
    final double m11 = in[M11];
    final double m12 = in[M12];
  
    a = m01 * m12;
    b = m11 * m02;
    // Offset 0 gets the minor of columns 1 and 2, offset 1 the minor of columns 0 and 2, and
    // offset 2 the minor of columns 0 and 1. No alternating signs are applied.
    out[outStartIndex + M00] = a - b;
    
    a = m00 * m12;
    b = m10 * m02;
    out[outStartIndex + M01] = a - b;
    
    a = m00 * m11;
    b = m10 * m01;
    out[outStartIndex + M02] = a - b;
  }
  
  @Override
  protected void substitution(double[] m, int skippedColumn, double[] x, double[] out) {
    // From here on, m00 to m11 name the remaining block, not the original entries.
    final int[] s = SKIPS[skippedColumn];
    final double m00 = m[s[0]];
    final double m01 = m[s[1]];
    final double m10 = m[s[2]];
    final double m11 = m[s[3]];
  
    final double x0 = x[0];
    final double x1 = x[1];
  
    double a, b;
    // The numerator goes to the first column that was not skipped. For skippedColumn 1 the results
    // land in out[0] and out[2], and out[1] is zeroed.
    int i = skippedColumn > 0 ? 0 : 1;
    a = x0 * m11;
    b = x1 * m01;
    out[i] = a - b;
  
    i = skippedColumn > 1 ? 1 : 2;
    a = m00 * x1;
    b = m10 * x0;
    out[i] = a - b;
  
    out[skippedColumn] = 0.0;
  }
  
  @Override
  protected int[] getRowIndices(int columnId) {
    return COLUMNS[columnId];
  }
  
  @Override
  protected int getColumnsCount() {
    return COLS;
  }

}
