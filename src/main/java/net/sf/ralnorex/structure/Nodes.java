/*
 * Indexed view of nodes built from TriangulationData. Each node can be asked whether it is a min,
 * max or cell node and reaches neighbors through the numbered slots prev, next, bridge and cell.
 * Positions and weights sit in Array2D tables indexed by node.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.arrays.Array2D;

public interface Nodes {
    public static final int SLOT_PREV   = 0;
    public static final int SLOT_NEXT   = 1;
    public static final int SLOT_BRIDGE = 2;
    public static final int SLOT_CELL   = 3;

    public TriangulationData getTriangulationData();
    
    
    public int countNodes();
    public int countNeighboringNodes(int node);
    
    public boolean isMinNode(int node);
    public boolean isMaxNode(int node);
    public boolean isCellNode(int node);
    
    public int getNeighboringNode(int node, int slot);
    
    public int findMaxNode(int node, int slot);
    public int findMinNode(int node, int slot);
    
    public long getEllipticPair(int node);
    
    
    public Array2D nodePositions();
    public Array2D nodeWeights();
    
    
    /**
     * Weight is column 0 of the node's row in the weight table.
     */
    public default double getNodeWeight(int node) {
        return nodeWeights().getDouble(node, 0);
    }
}
