package net.sf.ralnorex.structure;

import net.sf.ralnorex.tuples.Double4;
import net.sf.ralnorex.util.Functions;
import net.sf.ralnorex.util.Identification;

public abstract class Cell extends IdentifiableElement implements CellHandle {
  
  protected Cell() {  }

  /**
   * Gets the degeneracy of this cell.
   * 
   * @return the degeneracy coefficient of this cell; value &isin; [0,4]; a non-degenerated cell has weight 0. 
   */
  public int getDegeneracy() {
    // Each slot whose vertex id is -1 adds one, so the result lies in [0,4]. Two such slots give
    // 2.
    return
        (Identification.identify(this.getVertex(0)) == INVALID_ID ? 1 : 0) +
        (Identification.identify(this.getVertex(1)) == INVALID_ID ? 1 : 0) +
        (Identification.identify(this.getVertex(2)) == INVALID_ID ? 1 : 0) +
        (Identification.identify(this.getVertex(3)) == INVALID_ID ? 1 : 0);
  }
  
  public boolean isDegenerate() {
    return getDegeneracy() != 0;
  }

  
  public abstract Double4 getGeometry();
  
  public abstract Vertex getVertex(int slot);
  
  public abstract Cell getNeighbor(int slot);
  
  public abstract Component getComponent();
  
  
  protected abstract void setNeighbor(int slot, Cell cell);
  
  protected abstract void setVertex(int slot, Vertex v);
  
  protected abstract void setGeometry(Double4 g);

  protected abstract void setComponent(Component k);

  
  /**
   * Calculates the orientation number of this cell, one of -1, 0 or 1.
   * 
   * @return the orientation of this cell
   */
  public int getOrientation() {
    // Math.signum yields -1, 0 or 1. A NaN value also ends as 0, because casting NaN to int gives
    // 0.
    Number val = Functions.cellOrientation().evaluate(this);
    double s = Math.signum(val.doubleValue());
    return (int) s; // [-1, 0, 1]
  }

  /**
   * Gets the orientation with respect to the given slot: odd slots keep the cell's orientation,
   * even slots negate it.
   * 
   * @param slot the slot
   * 
   * @return the orientation for the corresponding slot
   */
  public int getOrientation(int slot) {
    // slot >> 2 is 0 only for 0..3; negative slots shift to -1 and are rejected. With orientation
    // 1, slot 0 gives -1 and slot 1 gives 1.
    if (slot >> 2 == 0) {
      int o_slot3 = getOrientation();
      return (slot&1) == 1 ? o_slot3 : - o_slot3;
    }
    throw new IllegalArgumentException("Wrong slot: " + slot);
  }
  
  /**
   * Sets the orientation of this cell. Not supported by default.
   * 
   * @param value the orientation
   */
  protected void setOrientation(int value) {
    // Subclasses that cache the orientation override this; calling it on a plain Cell always
    // throws.
    throw new UnsupportedOperationException("Not supported.");  
  }
  
  @Override
  public String toString() {
    int v0 = Identification.identify(getVertex(0));
    int v1 = Identification.identify(getVertex(1));
    int v2 = Identification.identify(getVertex(2));
    int v3 = Identification.identify(getVertex(3));
    int n0 = Identification.identify(getNeighbor(0));
    int n1 = Identification.identify(getNeighbor(1));
    int n2 = Identification.identify(getNeighbor(2));
    int n3 = Identification.identify(getNeighbor(3));
    int k = Identification.identify(getComponent());
    
    StringBuilder sb = new StringBuilder(100);
    sb.append("id: ").append(getID())
      .append(" V: ").append(v0).append(" ").append(v1).append(" ").append(v2).append(" ").append(v3)
      .append(" N: ").append(n0).append(" ").append(n1).append(" ").append(n2).append(" ").append(n3);
    sb.append(" K: ").append(k);
    sb.append(" G: ").append(getGeometry());
    return sb.toString();
  }
}
