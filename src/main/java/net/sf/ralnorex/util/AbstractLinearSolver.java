package net.sf.ralnorex.util;

/**
 * Solves system of linear equations in a definite form:
 * {@code
 *  A*x = 0, ||x|| = 1.
 * }
 * Parts of the algorithm are abstract methods.
 *
 */
abstract class AbstractLinearSolver extends LinearSolver {

    /**
     * Picks the free column whose skip result has the largest magnitude, then lets substitution
     * finish. The returned value is read from x afterwards, so x needs at least 2*nColumns
     * entries.
     */
    @Override
    public double solve(double[] M, double[] c, double[] x) {

        int nColumns = getColumnsCount();

        // Skip columns with low about of non-zero components to
        // avoid performance penalty due to caches misses.
        skip(M, x, nColumns);

        //x buffer holds skip results in its last nColumns positions

        int freeColumn = 0;
        // Starting at negative infinity lets the first finite value win. Because of >=, a later
        // column wins ties.
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < nColumns; i++) {
            double sqrColNorm = sqrNorm(M, i);
            double skipDet = x[nColumns + i];
            double toBeMax = Math.abs(skipDet);
            // A zero-norm column or a NaN skip result ends the search at once and becomes the free
            // column, even if a larger value was seen earlier.
            if (sqrColNorm == 0 || Double.isNaN(skipDet)) {
                freeColumn = i;
                break; //degenerated point -> void cell
            }
            if (toBeMax >= max) {
                max = toBeMax;
                freeColumn = i;
            }
        }

        //change signs of free column "interval"
        for (int i = (1 - freeColumn % 2); i < nColumns; i += 2) {
            // Negates the entries whose index parity differs from freeColumn. For example,
            // freeColumn 2 with 4 columns flips entries 1 and 3, and the free column keeps its
            // sign.
            x[nColumns + i] = -x[nColumns + i];
        }

        substitution(M, freeColumn, c, x);

        return x[nColumns + freeColumn];

    }

    protected abstract int getColumnsCount();

    protected abstract int[] getRowIndices(int column);

    /**
     *
     * @param M matrix to solve (already basis-transformed)
     * @param freeColumn index of free variable
     * @param c bias vector
     * @param x pre-computed buffer. On start, contains normalized basis elements in
     * LAST positions of vector. They could be used as temporary buffer on this step.
     */
    protected abstract void substitution(double[] M, int freeColumn, double[] c, double[] x);

    /**
     * Skips columns with low about of non-zero components to
     * avoid performance penalty due to caches misses.
     *
     * @param M coefficient vector.
     * @param x target vector (could contain other info).
     * @param nColumns vector size.
     */
    protected abstract void skip(double[] M, double[] x, int nColumns);

    private double sqrNorm(double[] M, int column) {

        //usual approach for sparse matrix
        int[] rows = getRowIndices(column);
        double n = 0.d;
        // Only the listed rows are summed, so the rest of the column counts as zero.
        for (int i = 0; i < rows.length; i++) {
            double tmp = M[rows[i]];
            n += (tmp * tmp);
        }
        return n;
    }
}
