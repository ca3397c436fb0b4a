/*
 * Exposes an integer ID, with -1 reserved as INVALID_ID.
 */
package net.sf.ralnorex.structure;

public interface Identifiable {
    public static final int INVALID_ID = -1;
    
    public int getID();
}
