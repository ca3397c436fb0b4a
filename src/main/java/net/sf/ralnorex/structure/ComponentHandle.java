package net.sf.ralnorex.structure;

/** Safe handle to a component. Does not provide access to component internals. */
public interface ComponentHandle extends Identifiable {
}
