/*
 * Local maximum bound to a fixed cell index. Besides the inherited links it holds a bridge target
 * node and a long elliptic pair value, both -1 until their setters run, and isLocalMax answers
 * true.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.tuples.Double4;

class LocalMax extends LocalExtremum {
    private final int cell;
    
    private int bridgeTargetNode = -1;
    
    private long ep = -1;
    
    
    public LocalMax(Double4 p, int cell) {
        super(p);
        this.cell = cell;
    }
    
    
    @Override
    public boolean isLocalMax() {
        return true;
    }
    
    
    public void setBridgeTarget(int bridgeTargetNode) {
        this.bridgeTargetNode = bridgeTargetNode;
    }
    
    public int getBridgeTarget() {
        return bridgeTargetNode;
    }
    
    
    public int getCell() {
        return cell;
    }
    
    
    public long getEllipticPair() {
        return ep;
    }
    
    public void setEllipticPair(long ep) {
        this.ep = ep;
    }
}
