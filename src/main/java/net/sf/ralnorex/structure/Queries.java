/*
 * Answers connectivity queries over linked Cell objects by depth-first walks through each cell's
 * four neighbor slots. CellIterator keeps a stack and a visited set, and acceptCell lets a
 * subclass limit which neighbors are followed. findCells walks every cell reachable from a
 * component's cell. findIncidentCells limits each walk to cells holding a given vertex. It then
 * repeats the walk for child components that name that vertex as hierarchy vertex 0 or 1,
 * descending the component hierarchy.
 */
package net.sf.ralnorex.structure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class Queries {
    private static class CellIterable<T extends Cell> implements Iterable<T> {
        private final T mStartCell;
        
        CellIterable(T startCell) {
            mStartCell = startCell;
        }

        
        @Override
        public Iterator<T> iterator() {
            return new CellIterator<>(mStartCell);
        }                
    }
    
    private static class CellIterator<T extends Cell> implements Iterator<T> {
        private final Set<T>   mVisitedCells = new HashSet<>();
        private final Stack<T> mStack        = new Stack<>();

        CellIterator(T cell) {
            mStack.push(cell);
            // The start cell is marked visited when pushed, so a neighbor cycle cannot return it a
            // second time. It never passes through acceptCell.
            mVisitedCells.add(cell);
        }

        @Override
        public boolean hasNext() {
            return !mStack.isEmpty();
        }

        @Override
        public T next() {
            Set<T>   visited = mVisitedCells;
            Stack<T> stack   = mStack;

            T cell = stack.pop();
            
            for (int i = 0; i < 4; ++i) {
                @SuppressWarnings("unchecked")
                T tmp = (T) cell.getNeighbor(i);
                
                if (tmp != null) {
                    // A cell is marked visited at push time, so it is returned at most once. A
                    // rejected cell is not marked, so acceptCell may be asked about it again when
                    // another neighbor reaches it.
                    if (!visited.contains(tmp) && acceptCell(tmp)) {
                        stack.push(tmp);

                        visited.add(tmp);
                    }
                }
            }
            return cell;
        }
        
        /**
         * Default accepts every neighbor, so the walk covers every cell connected to the start
         * through non-null neighbors.
         */
        protected boolean acceptCell(T cell) {
            return true;
        }
        
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    
    private static class VertexConstrainedCellIterable<T extends Cell> implements Iterable<T> {
        private final T mCell;
        private final Vertex mVertex;
        
        VertexConstrainedCellIterable(T startCell, Vertex v) {
            mCell = startCell;
            mVertex = v;
        }
        
        
        @Override
        public Iterator<T> iterator() {
            return new VertexConstrainedCellIterator<>(mCell, mVertex);
        }                
    }
    
    private static class VertexConstrainedCellIterator<T extends Cell> extends CellIterator<T> {
        private final Vertex mVertex;
        
        VertexConstrainedCellIterator(T startCell, Vertex constraint) {
            super(startCell);
            
            mVertex = constraint;
        }
        
        
        @Override
        protected boolean acceptCell(T cell) {
            final Vertex v = mVertex;
            
            // Compares by identity: a cell qualifies only if one of its four vertex slots holds
            // this exact Vertex object.
            return cell.getVertex(0) == v ||
                   cell.getVertex(1) == v ||
                   cell.getVertex(2) == v ||
                   cell.getVertex(3) == v;
        }
    }
    
    
    
    public Queries() {}
    
    
    
    public Iterable<Cell> findCells(Component component) {
        final Cell cell = component.getCell();
        
        // A component with no cell yields an empty iterable instead of starting a walk.
        if (cell != null) {
            return new CellIterable<>(cell);
        }
        else {
            return Collections.emptyList();
        }
    }
    
    
    public Iterable<Cell> findIncidentCells(Vertex v) {
        Collection<Cell> result = new ArrayList<>();
        
        Deque<Cell> topCells = new ArrayDeque<>(4);
        
        // The walk starts from the vertex's own cell when it has one. Otherwise it starts from the
        // cells of the main component's children whose hierarchy vertex 0 or 1 is v.
        Cell topCell = v.getCell();

        if (topCell != null) {
            topCells.push(topCell);
        }
        else {
            Component parent = v.getMainComponent();
            
            if (parent != null) {
                for (Component child : parent.getChildren()) {
                    if (child.getHierarchyVertex(0) == v ||
                        child.getHierarchyVertex(1) == v) {
                            
                        topCells.push(child.getCell());
                    }
                }
            }
        }
        
        while (!topCells.isEmpty()) {
            topCell = topCells.pop();
            
            // Each walk stays among neighbor-connected cells holding v. The top cell itself is
            // added even if it does not hold v, since the iterator never tests its start cell.
            for (Cell c : new VertexConstrainedCellIterable<>(topCell, v)) {
                result.add(c);
            }
            
            // After each walk, children of the top cell's component that name v as a hierarchy
            // vertex add their cells to the work list. The loop ends once no further children
            // match.
            Component parent = topCell.getComponent();
            
            for (Component child : parent.getChildren()) {
                if (child.getHierarchyVertex(0) == v ||
                    child.getHierarchyVertex(1) == v) {
                        
                    topCells.push(child.getCell());
                }
            }
        }
        
        return result;
    }
}
