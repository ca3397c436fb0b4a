package net.sf.ralnorex.structure;

import net.sf.ralnorex.arrays.Array2D;

/**
 * Sorted nodes.
 * <p>
 * Stores a {@link Nodes} instance plus two integer arrays specifying the sort order of nodes and their indices.
 *
 */
class DefaultSortedNodes implements SortedNodes {

  private final Nodes nodes;
  /**
   * These empty arrays are always replaced by the constructor arguments, which are stored by
   * reference, not copied.
   */
  private int[] sortedNodes = new int[0];
  private int[] nodeToSortedId = new int[0];

  /**
   * The input nodes also need to be specified, which are needed for neighbor lookup, for example.
   */
  public DefaultSortedNodes(Nodes nodes, int[] sortedNodes, int[] sortedIndices) {
      this.nodes = nodes;
      this.sortedNodes = sortedNodes;
      this.nodeToSortedId = sortedIndices;
  }

  /**
   * Returns the input nodes referenced by this instance.
   */
  public Nodes getNodes() {
      return nodes;
  }

  /**
   * Returns the node at the specified sorted position (from 0 to {@code countNodes-1}).
   */
  @Override
  public int getSortedNode(int i) {
      // No range check; an index outside the array throws ArrayIndexOutOfBoundsException.
      return sortedNodes[i];
  }

  @Override
  public int getSortedIndex(int node) {
      return nodeToSortedId[node];
  }

  @Override
  public TriangulationData getTriangulationData() {
      return getNodes().getTriangulationData();
  }

  /**
   * Everything except the sorted lookups delegates to the wrapped nodes, so sorting changes no
   * node ids or neighbors.
   */
  @Override
  public int countNodes() {
      return getNodes().countNodes();
  }

  @Override
  public int countNeighboringNodes(int node) {
      return getNodes().countNeighboringNodes(node);
  }

  @Override
  public int getNeighboringNode(int node, int slot) {
      return getNodes().getNeighboringNode(node, slot);
  }

  @Override
  public int findMaxNode(int cellNode, int slot) {
      return getNodes().findMaxNode(cellNode, slot);
  }

  @Override
  public int findMinNode(int cellNode, int slot) {
      return getNodes().findMinNode(cellNode, slot);
  }

  @Override
  public long getEllipticPair(int maxNode) {
      return getNodes().getEllipticPair(maxNode);
  }

  @Override
  public Array2D nodePositions() {
      return getNodes().nodePositions();
  }

  @Override
  public Array2D nodeWeights() {
      return getNodes().nodeWeights();
  }

  @Override
  public double getNodeWeight(int node) {
      return getNodes().getNodeWeight(node);
  }

  @Override
  public boolean isMinNode(int node) {
      return getNodes().isMinNode(node);
  }

  @Override
  public boolean isMaxNode(int node) {
      return getNodes().isMaxNode(node);
  }

  @Override
  public boolean isCellNode(int node) {
      return getNodes().isCellNode(node);
  }


}
