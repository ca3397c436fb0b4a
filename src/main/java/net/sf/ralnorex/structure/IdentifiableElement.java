/*
 * Package-private base that lets code in this package assign IDs through setID.
 */
package net.sf.ralnorex.structure;

abstract class IdentifiableElement implements Identifiable {
    protected abstract void setID(int id);
}
