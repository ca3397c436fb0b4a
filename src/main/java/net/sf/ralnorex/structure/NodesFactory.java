/*
 * Builds Nodes from triangulation data, and sorted views over them, running every stream step
 * under one ParallelismStrategy. createNodes runs an ExtremalPointsBuilder and hands its data,
 * extremal points and index intervals to newNodes. createSortedNodes orders node indices by
 * weight, builds the inverse order and hands both arrays to newSortedNodes. Subclasses can
 * override the two protected new methods.
 */
package net.sf.ralnorex.structure;

import java.util.stream.IntStream;

import net.sf.ralnorex.util.IndexIntervals;
import net.sf.ralnorex.util.ParallelismStrategy;

public class NodesFactory {
    protected final ParallelismStrategy PS;
    
    
    private static final NodesFactory SEQUENTIAL = new NodesFactory(ParallelismStrategy.SEQUENTIAL);
    
    private static final NodesFactory PARALLEL   = new NodesFactory(ParallelismStrategy.PARALLEL);
    
    
    protected NodesFactory(ParallelismStrategy ps) {
        PS = ps;
    }
    
    public static NodesFactory getDefault() {
        return getDefault(false);
    }
    
    public static NodesFactory getDefault(boolean useParallelism) {
        return useParallelism ? PARALLEL : SEQUENTIAL;
    }
    
    
    public Nodes createNodes(TriangulationData td) {
        ExtremalPointsBuilder b =
                new ExtremalPointsBuilder()
                    .setParallelismStrategy(PS)
                    .setTriangulationData(td)
                    .build();
        
        // The nodes are given the data held by the builder after build, not the argument as passed
        // in.
        td = b.getTriangulationData();
        
        return newNodes(td, b.getExtremalPoints(), b.getIndexIntervals());
    }

    public SortedNodes createSortedNodes(Nodes nodes) {
        ParallelismStrategy ps = PS;
        
        int n = nodes.countNodes();
        
        // descending by weight, ties broken by ascending node index
        int[] sorted = ps.stream(IntStream.range(0, n))
                .boxed()
                    .sorted((i, j) -> {
                        // Negating sorts heavier nodes first; weights 0.5, 2.0, 2.0 for nodes 0,
                        // 1, 2 give order 1, 2, 0. The index tie-break makes the order total, so
                        // both strategies give the same array.
                        int cmp = -Double.compare(nodes.getNodeWeight(i),
                                                  nodes.getNodeWeight(j));
                        
                        return cmp != 0 ? cmp : Integer.compare(i, j);
                    })
                .mapToInt(i -> i).toArray();
            
        // Inverse permutation from node to rank: sorted {2, 0, 1} gives indices {1, 2, 0}. Each
        // slot is written exactly once, so the parallel forEach never writes the same element
        // twice.
        int[] indices = new int[n];
        
        ps.stream(IntStream.range(0, n))
                .forEach(i -> indices[sorted[i]] = i);
        
        return newSortedNodes(nodes, sorted, indices);
    }
    
    public SortedNodes createSortedNodes(TriangulationData td) {
        return createSortedNodes(createNodes(td));
    }
    
    
    protected Nodes newNodes(TriangulationData td, ExtremalPoints ep, IndexIntervals ii) {
        return new DefaultNodes(td, ep, ii);
    }

    protected SortedNodes newSortedNodes(Nodes nodes, int[] sortedNodes, int[] sortedIndices) {
        return new DefaultSortedNodes(nodes, sortedNodes, sortedIndices);
    }
}
