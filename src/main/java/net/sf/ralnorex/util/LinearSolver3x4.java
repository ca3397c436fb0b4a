/*
 * Handles a 3x4 matrix stored row-major in twelve doubles, with rows starting at indices 0, 4 and
 * 8. skip writes, for each of the four columns, the 3x3 determinant of the other three.
 * substitution writes Cramer's-rule numerators for the 3x3 system left after one column is
 * dropped, with x as the right-hand side, and zeroes the dropped slot. COLUMNS and SKIPS give the
 * flat indices of one column and of the remaining block, so both methods work for any dropped
 * column.
 */
package net.sf.ralnorex.util;

class LinearSolver3x4 extends AbstractLinearSolver {

  public static LinearSolver3x4 DEFAULT = new LinearSolver3x4();
  
  private static final int ROWS = 3;
  private static final int COLS = 4;
  
  private static final int M00 = 0;
  private static final int M01 = 1;
  private static final int M02 = 2;
  private static final int M03 = 3;
  
  private static final int M10 = 4;
  private static final int M11 = 5;
  private static final int M12 = 6;
  private static final int M13 = 7;
  
  private static final int M20 = 8;
  private static final int M21 = 9;
  private static final int M22 = 10;
  private static final int M23 = 11;
  
  /**
   * COLUMNS[c] lists the flat index of column c in rows 0, 1 and 2.
   */
  private static final int[][] COLUMNS = {{M00, M10, M20}, {M01, M11, M21}, {M02, M12, M22}, {M03, M13, M23}};
  
  /**
   * SKIPS[c] lists the remaining 3x3 block row by row, leaving out column c.
   */
  private static final int[][] SKIPS = {
    {M01, M02, M03, M11, M12, M13, M21, M22, M23},
    {M00, M02, M03, M10, M12, M13, M20, M22, M23},
    {M00, M01, M03, M10, M11, M13, M20, M21, M23},
    {M00, M01, M02, M10, M11, M12, M20, M21, M22},
  };
  
  @Override
  protected void skip(double[] m, double[] out, int outStartIndex) {
    double t, tt;
  
    final double m00 = m[M00];
    final double m01 = m[M01];
    final double m02 = m[M02];
    final double m03 = m[M03];
    final double m10 = m[M10];
    final double m11 = m[M11];
    final double m12 = m[M12];
    final double m13 = m[M13];
    final double m20 = m[M20];
    final double m21 = m[M21];
    final double m22 = m[M22];
    final double m23 = m[M23];
  
    // Each determinant is a six-term expansion. The three positive products are summed in t and
    // the three negative ones in tt, and the two sums are subtracted once. For offset 0 this is
    // the determinant of columns 1, 2 and 3.
    t = m01 * m12 * m23;
    tt = m01 * m22 * m13;
    t += m11 * m22 * m03;
    tt += m11 * m02 * m23;
    t += m21 * m02 * m13;
    tt += m21 * m12 * m03;
    // Results land at outStartIndex plus 0 to 3, so the caller can pack four minors anywhere in
    // out.
    out[outStartIndex + M00] = t - tt;
  
    t = m00 * m12 * m23;
    tt = m00 * m22 * m13;
    t += m10 * m22 * m03;
    tt += m10 * m02 * m23;
    t += m20 * m02 * m13;
    tt += m20 * m12 * m03;
    out[outStartIndex + M01] = t - tt;
  
    t = m00 * m11 * m23;
    tt = m00 * m21 * m13;
    t += m10 * m21 * m03;
    tt += m10 * m01 * m23;
    t += m20 * m01 * m13;
    tt += m20 * m11 * m03;
    out[outStartIndex + M02] = t - tt;
  
    t = m00 * m11 * m22;
    tt = m00 * m21 * m12;
    t += m10 * m21 * m02;
    tt += m10 * m01 * m22;
    t += m20 * m01 * m12;
    tt += m20 * m11 * m02;
    out[outStartIndex + M03] = t - tt;
  }
  
  @Override
  protected void substitution(double[] m, int skippedColumn, double[] x, double[] out) {
    // From here on, m00 to m22 name the remaining 3x3 block, not the original entries.
    final int[] s = SKIPS[skippedColumn];
    final double m00 = m[s[0]];
    final double m01 = m[s[1]];
    final double m02 = m[s[2]];
    final double m10 = m[s[3]];
    final double m11 = m[s[4]];
    final double m12 = m[s[5]];
    final double m20 = m[s[6]];
    final double m21 = m[s[7]];
    final double m22 = m[s[8]];
  
    final double x0 = x[0];
    final double x1 = x[1];
    final double x2 = x[2];
  
    double t, tt;
    // The first numerator is the block's determinant with its first column replaced by x. It is
    // stored at the index of the first column that was not skipped.
    int i = skippedColumn > 0 ? 0 : 1;
    t = x0 * m11 * m22;
    tt = x0 * m21 * m12;
    t += x1 * m21 * m02;
    tt += x1 * m01 * m22;
    t += x2 * m01 * m12;
    tt += x2 * m11 * m02;
    out[i] = t - tt;
  
    // The second numerator replaces the block's middle column with x.
    i = skippedColumn > 1 ? 1 : 2;
    t = m00 * x1 * m22;
    tt = m00 * x2 * m12;
    t += m10 * x2 * m02;
    tt += m10 * x0 * m22;
    t += m20 * x0 * m12;
    tt += m20 * x1 * m02;
    out[i] = t - tt;
  
    // The third numerator replaces the block's last column with x. For skippedColumn 2 the three
    // numerators go to out[0], out[1] and out[3].
    i = skippedColumn > 2 ? 2 : 3;
    t = m00 * m11 * x2;
    tt = m00 * m21 * x1;
    t += m10 * m21 * x0;
    tt += m10 * m01 * x2;
    t += m20 * m01 * x1;
    tt += m20 * m11 * x0;
    out[i] = t - tt;
  
    // The dropped column's slot is set last, after all three numerators are written.
    out[skippedColumn] = 0.0;
  }
  
  @Override
  protected int getColumnsCount() {
    return COLS;
  }
  
  @Override
  protected int[] getRowIndices(int columnId) {
    return COLUMNS[columnId];
  }

}
