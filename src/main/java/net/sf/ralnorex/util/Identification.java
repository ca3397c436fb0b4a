/*
 * Maps an Identifiable to its ID, and maps null to Identifiable.INVALID_ID instead of failing.
 */
package net.sf.ralnorex.util;

import net.sf.ralnorex.structure.Identifiable;

public final class Identification {
  
  private Identification() {}
  
  public static int identify(Identifiable obj) {
    return obj != null ? obj.getID() : Identifiable.INVALID_ID;
  } 

}
