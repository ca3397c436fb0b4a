/*
 * Field-backed Cell with four vertex slots and four neighbor slots, each addressed by index 0 to
 * 3; any other index throws IllegalArgumentException. The geometry lives in one WeightedPoint held
 * by the cell, and the orientation is computed lazily and then cached.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.tuples.Double4;

/**
 * Default cell implementation.
 */
class DefaultCell extends Cell {
  
  /**
   * getID reports INVALID_ID until setID is called.
   */
  private int mID = INVALID_ID;
  
  private Vertex mV0, mV1, mV2, mV3;
  
  private Cell mN0, mN1, mN2, mN3;

  private Component mComponent;
  
  private Integer mOrientation = null;
  
  /**
   * Starts as NaN so an unset geometry is recognizable. setGeometry updates this instance through
   * set rather than replacing the field, and a null argument resets it to NaN.
   */
  private final WeightedPoint mGeometry = new WeightedPoint(Double4.NaN);
  
  DefaultCell() { }
  
  @Override
  public int getID() {
    return mID;
  }

  @Override
  public Double4 getGeometry() {
    return mGeometry;
  }
  
  @Override
  public Cell getNeighbor(int slot) {
    switch (slot) {
      case 0:   return mN0;
      case 1:   return mN1;
      case 2:   return mN2;
      case 3:   return mN3;
    }
    throw new IllegalArgumentException("Wrong slot");
  }

  @Override
  public Vertex getVertex(int slot) {
    switch (slot) {
      case 0:   return mV0;
      case 1:   return mV1;
      case 2:   return mV2;
      case 3:   return mV3;
    }
    throw new IllegalArgumentException("Wrong slot");
  }

  @Override
  public Component getComponent() {
    return mComponent;
  }

  @Override
  protected void setID(int id) {
    mID = id;
  }

  @Override
  protected void setNeighbor(int slot, Cell c) {
    switch (slot) {
      case 0:   mN0 = c; return;
      case 1:   mN1 = c; return;
      case 2:   mN2 = c; return;
      case 3:   mN3 = c; return;
    }
    throw new IllegalArgumentException("Wrong slot");
  }

  @Override
  protected void setVertex(int slot, Vertex v) {
    switch (slot) {
      case 0:   mV0 = v; return;
      case 1:   mV1 = v; return;
      case 2:   mV2 = v; return;
      case 3:   mV3 = v; return;
    }
    throw new IllegalArgumentException("Wrong slot");
  }
  
  @Override
  protected void setGeometry(Double4 g) {
    mGeometry.set(g != null ? g : Double4.NaN);
  }
  
  @Override
  protected void setComponent(Component component) {
    mComponent = component;
  }
  
  /**
   * Calculates the orientation number of this cell once and caches it.
   * 
   * @return the orientation of this cell
   */
  @Override
  public int getOrientation() {
    // The cache is filled on the first call and afterwards changed only by setOrientation; the
    // vertex and geometry setters do not clear it.
    if (mOrientation != null) return mOrientation;
    return mOrientation = super.getOrientation();
  }

  @Override
  protected void setOrientation(int value) {
    mOrientation = value;
  }
}
