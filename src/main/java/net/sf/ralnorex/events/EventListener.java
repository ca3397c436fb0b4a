/*
 * Callback for events of one EventObject subtype, usable as java.util.EventListener.
 */
package net.sf.ralnorex.events;

import java.util.EventObject;

public interface EventListener<E extends EventObject> extends java.util.EventListener {

  void notify(E event);
  
}
