/*
 * Access to a point set's positions, weights and combined coordinates.
 */
package net.sf.ralnorex.io;

import net.sf.ralnorex.arrays.Array2D;

public interface Frame {
    public Array2D getPositions();

    public Array2D getWeights();

    public Array2D getCoordinates();
}
