/*
 * Holds one shared instance each of the default cell-orientation and point-array-orientation
 * functions. Because both are static final, every call to either accessor returns that same
 * object.
 */
package net.sf.ralnorex.util;

import net.sf.ralnorex.structure.Cell;
import net.sf.ralnorex.tuples.Double3;

public final class Functions {
  
  private Functions() {}
  
  private static final Function<Cell, Number> CELL_ORIENTATION = new DefaultCellOrientation();
  private static final Function<Double3[], Number> POINTS_ORIENTATION = new DefaultPointsOrientation();
  
  public static Function<Cell, Number> cellOrientation() {
    return CELL_ORIENTATION;
  }
  
  public static Function<Double3[], Number> pointsOrientation() {
    return POINTS_ORIENTATION;
  }

}
