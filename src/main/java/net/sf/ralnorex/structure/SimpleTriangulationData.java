/*
 * Mutable TriangulationData made of seven Array2D tables, each set through a one-argument setter
 * of the same name. Setters reject arrays with the wrong component count: positions need dimension
 * columns, neighbors need dimension plus one, and weights and redundancy cause need one. Cell
 * vertices are not checked. The checks read the current dimension, so dimension must be set before
 * positions and neighbors; with the default 0, a three-column position array is rejected. Passing
 * null clears a table and skips the check.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.arrays.Array2D;

public class SimpleTriangulationData implements TriangulationData {
    private int dimension = 0;
    
    private Array2D vPositions, vWeights, vRedundancyCause, cPositions, cWeights, cNeighbors, cVertices;

    
    @Override
    public int countVertices() {
        // Vertex count comes from the positions table and cell count from the cell vertices table;
        // an unset table counts as zero.
        Array2D array = vertexPositions();
        
        return array == null ? 0 : array.length();
    }
    
    @Override
    public int countCells() {
        Array2D array = cellVertices();
        
        return array == null ? 0 : array.length();
    }
    

    @Override
    public Array2D cellVertices() {
        return cVertices;
    }
    
    public void cellVertices(Array2D array) {
        this.cVertices = array;
    }
    
    
    @Override
    public Array2D cellNeighbors() {
        return cNeighbors;
    }
    
    public void cellNeighbors(Array2D array) {
        // With dimension 3, a neighbor array must have 4 columns.
        if (array != null && array.components() != dimension()+1) {
            throw new IllegalArgumentException("Wrong number of components: " + array.components());
        }
        this.cNeighbors = array;
    }
    
    
    @Override
    public Array2D cellPositions() {
        return cPositions;
    }
    
    public void cellPositions(Array2D array) {
        if (array != null && array.components() != dimension()) {
            throw new IllegalArgumentException("Wrong number of components: " + array.components());
        }
        this.cPositions = array;
    }
    
    
    @Override
    public Array2D cellWeights() {
        return cWeights;
    }
    
    public void cellWeights(Array2D array) {
        if (array != null && array.components() != 1) {
            throw new IllegalArgumentException("Wrong number of components: " + array.components());
        }
        this.cWeights = array;
    }
    
    
    @Override
    public Array2D vertexPositions() {
        return vPositions;
    }
    
    public void vertexPositions(Array2D array) {
        if (array != null && array.components() != dimension()) {
            throw new IllegalArgumentException("Wrong number of components: " + array.components());
        }
        this.vPositions = array;
    }
    
    
    @Override
    public Array2D vertexWeights() {
        return vWeights;
    }
    
    public void vertexWeights(Array2D array) {
        if (array != null && array.components() != 1) {
            throw new IllegalArgumentException("Wrong number of components: " + array.components());
        }
        this.vWeights = array;
    }
    
    
    @Override
    public Array2D vertexRedundancyCause() {
        return vRedundancyCause;
    }
    
    public void vertexRedundancyCause(Array2D array) {
        if (array != null && array.components() != 1) {
            throw new IllegalArgumentException("Wrong number of components: " + array.components());
        }
        this.vRedundancyCause = array;
    }
    
    
    @Override
    public int dimension() {
        return dimension;
    }
    
    
    /**
     * Changing dimension does not recheck tables already stored.
     */
    public void dimension(int value) {
        dimension = value;
    }
}
