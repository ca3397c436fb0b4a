/*
 * Holds one point set as three arrays that share the same data: positions, weights, and all four
 * coordinates together. Separate position and weight arrays are joined, while a single 4-column
 * array is split into views.
 */
package net.sf.ralnorex.io;

import net.sf.ralnorex.arrays.Array2D;
import net.sf.ralnorex.arrays.JoinArray2D;
import net.sf.ralnorex.arrays.ViewArray2D;

public class DefaultFrame implements Frame {

    private final Array2D positions;
    private final Array2D weights;
    private final Array2D pw;

    public DefaultFrame(Array2D positions, Array2D weights) {
        this.positions = positions;
        this.weights = weights;
        this.pw = new JoinArray2D(positions, weights);
    }

    public DefaultFrame(Array2D xyzr) {
        // Only four columns are accepted: x, y and z as positions, and the last one as weight.
        if (xyzr.components() != 4) {
            throw new IllegalArgumentException("Expected 4 components, not " + xyzr.components());
        }
        this.positions = new ViewArray2D(xyzr, new int[]{0, 1, 2});
        this.weights = new ViewArray2D(xyzr, new int[]{3});
        this.pw = xyzr;
    }

    @Override
    public Array2D getPositions() {
        return this.positions;
    }

    @Override
    public Array2D getWeights() {
        return this.weights;
    }

    @Override
    public Array2D getCoordinates() {
        return pw;
    }
}
