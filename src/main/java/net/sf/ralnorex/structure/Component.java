/*
 * Abstract triangulation component that links two hierarchy vertices and a cell, and derives its
 * parent from them. getParent reads the main components of the two hierarchy vertices and picks
 * the one that also holds the other vertex. IdComparator orders components by identified ID for
 * use in sorted child sets.
 */
package net.sf.ralnorex.structure;

import java.util.Comparator;

import net.sf.ralnorex.TopologyException;
import net.sf.ralnorex.util.Identification;

public abstract class Component extends IdentifiableElement implements ComponentHandle {

  protected Component() { }
  
  public abstract Vertex getHierarchyVertex(int slot);
  
  public abstract Cell getCell();
  
  
  protected abstract void setHierarchyVertex(int slot, Vertex v);

  protected abstract void setCell(Cell c);

  
  /**
   * Example: with hierarchy vertices A and B, if A's main component M holds B in slot 0 or 1, M is
   * the parent. Otherwise B's main component is taken if it equals A's main component or holds A.
   * The method returns null when neither vertex has a main component. It throws when the match is
   * this component itself or when nothing matches.
   */
  public Component getParent() throws TopologyException {
    Component k = this;
    Vertex bbA = k.getHierarchyVertex(0);
    Vertex bbB = k.getHierarchyVertex(1);
    
    Component mainA = bbA != null ? bbA.getMainComponent() : null;
    Component mainB = bbB != null ? bbB.getMainComponent() : null;
    
    if (mainA == null && mainB == null) {
      return null;
    }

    if ((mainA != null) && (mainA.getHierarchyVertex(0) == bbB || mainA.getHierarchyVertex(1) == bbB)) {
      if (mainA != k) {
        return mainA;    
      } else {
        throw new TopologyException("Invalid hierarchy - a child is the parent of itself");
      }
    }
    
    if ((mainB != null) && (mainA == mainB || mainB.getHierarchyVertex(0) == bbA || mainB.getHierarchyVertex(1) == bbA)) {
      if (mainB != k) {
        return mainB;    
      } else {
        throw new TopologyException("Invalid hierarchy - a child is the parent of itself");
      }
    }
    
    throw new TopologyException("Invalid hierarchy - cannot find the parent from big brothers");
  }
  
  public abstract Iterable<Component> getChildren();
  
  protected abstract void addChild(Component child);

  
  @Override
  public String toString() {
    int v0 = Identification.identify(getHierarchyVertex(0));
    int v1 = Identification.identify(getHierarchyVertex(1));

    StringBuilder sb = new StringBuilder(100);
    sb.append("id: ").append(getID())
      .append(" V: ").append(v0).append(" ").append(v1)
      .append(" C: ").append(Identification.identify(getCell()));
    return sb.toString();
  }
  
  
  static class IdComparator implements Comparator<Component> {
    
    @Override
    public int compare(Component o1, Component o2) {
      int id1 = Identification.identify(o1);
      int id2 = Identification.identify(o2);
      // Components with equal IDs compare as equal, so a sorted set keeps only one of them.
      return (id1 < id2) ? -1 : ((id1 > id2) ? 1 : 0);
    }
  }
}
