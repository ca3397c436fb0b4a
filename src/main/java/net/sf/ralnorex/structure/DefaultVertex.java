/*
 * Stores a vertex's id, cell, main component, redundancy cause and geometry in mutable fields. The
 * protected setters limit changes to subclasses and package code. The geometry is one weighted
 * point that is updated in place and returned by getGeometry itself, so holders see later changes.
 * A null geometry is stored as NaN, and the id starts as INVALID_ID until it is set.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.tuples.Double4;

class DefaultVertex extends Vertex {
    private int mID = INVALID_ID;
    private Cell mCell;
    private Component mMain;
    private Vertex mRedundancyCause;
    private final WeightedPoint mGeometry = new WeightedPoint(Double4.NaN);
    @Override
    public int getID() {
        return mID;
    }
    @Override
    public Double4 getGeometry() {
        return mGeometry;
    }
    @Override
    public Cell getCell() {
        return mCell;
    }
    @Override
    public Component getMainComponent() {
        return mMain;
    }
    @Override
    protected void setID(int id) {
        mID = id;
    }
    @Override
    protected void setCell(Cell cell) {
        mCell = cell;
    }
    @Override
    protected void setGeometry(Double4 g) {
        mGeometry.set(g != null ? g : Double4.NaN);
    }
    @Override
    protected void setMainComponent(Component main) {
        mMain = main;
    }
    @Override
    public Vertex getRedundancyCause() {
        return mRedundancyCause;
    }
    @Override
    protected void setRedundancyCause(Vertex v) {
        mRedundancyCause = v;
    }
}
