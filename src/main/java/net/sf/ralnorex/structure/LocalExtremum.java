/*
 * A four-component point whose x3 is read as its radius, with prev and next node links that stay
 * -1 until set. Subclasses override isLocalMin or isLocalMax to report their kind; both answer
 * false here.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.tuples.Double4;

abstract class LocalExtremum extends Double4 {
    private int prevNode = -1;
    private int nextNode = -1;
    
    
    protected LocalExtremum(Double4 p) {
        super(p);
    }
    
    
    public double getRadius() {
        return x3();
    }
    
    public boolean isLocalMin() {
        return false;
    }
    
    public boolean isLocalMax() {
        return false;
    }
    
    
    public int getPrev() {
        return prevNode;
    }
    
    public void setPrev(int prev) {
        prevNode = prev;
    }
    
    
    public int getNext() {
        return nextNode;
    }
    
    public void setNext(int next) {
        nextNode = next;
    }
}
