/*
 * Field-backed Component holding two hierarchy vertex slots (0 and 1), an initial cell and a set
 * of children. Children are kept in a TreeSet ordered by identified ID and are exposed only
 * through an unmodifiable view.
 */
package net.sf.ralnorex.structure;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Default component implementation.
 */
class DefaultComponent extends Component {

  private int mID = INVALID_ID;
  
  /** Slots for storing the hierarchy vertices. */
  private Vertex mV0, mV1;
  
  /** The initial cell of this component. */
  private Cell mCell;
  
  /**
   * Because the set is ordered by ID, two distinct children with the same ID count as one entry.
   */
  private final Set<Component> mChildren = new TreeSet<Component>(new Component.IdComparator());
  
  private final Set<Component> mUChildren = Collections.unmodifiableSet(mChildren);
  
  DefaultComponent() {  }
  
  @Override
  public int getID() {
    return mID;
  }
  
  @Override
  public Vertex getHierarchyVertex(int slot) {
    if (slot == 0) { return mV0; }
    if (slot == 1) { return mV1; }
    throw new IllegalArgumentException("Wrong slot. Only 0 or 1 is allowed.");
  }

  @Override
  public Cell getCell() {
    return mCell;
  }

  @Override
  protected void setID(int id) {
    mID = id;
  }
  
  @Override
  protected void setHierarchyVertex(int slot, Vertex v) {
    switch (slot) {
      case 0:     mV0 = v; break;
      case 1:     mV1 = v; break;
      default:    throw new IllegalArgumentException("Wrong slot. Only 0 or 1 is allowed.");
    }
  }

  @Override
  protected void setCell(Cell c) {
    mCell = c;
  }

  @Override
  public Set<Component> getChildren() {
    return mUChildren;
  }

  @Override
  protected void addChild(Component k) {
    // The check calls getParent on the child, which derives the parent from the child's hierarchy
    // vertices. Those vertices and their main components must therefore already be set, and
    // getParent can also throw TopologyException here.
    if (k.getParent() != this) throw new IllegalArgumentException("Wrong parent.");
    mChildren.add(k);
  }
}
