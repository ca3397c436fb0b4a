/*
 * Local minimum that only overrides isLocalMin to answer true.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.tuples.Double4;

class LocalMin extends LocalExtremum {
    public LocalMin(Double4 p) {
        super(p);
    }
    
    
    @Override
    public boolean isLocalMin() {
        return true;
    }
}
