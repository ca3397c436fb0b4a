package net.sf.ralnorex.structure;

/** Safe handle to a cell. Does not provide access to cell internals. */
public interface CellHandle extends Identifiable {
  
}
