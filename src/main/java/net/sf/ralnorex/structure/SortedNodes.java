/*
 * Adds lookups between node indices and positions in a sorted order.
 */
package net.sf.ralnorex.structure;

public interface SortedNodes extends Nodes {
    public int getSortedNode(int index);
    public int getSortedIndex(int node);
}
