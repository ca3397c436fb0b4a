/*
 * Returns the event source for the given event class.
 */
package net.sf.ralnorex.events;

import java.util.EventObject;

public interface EventSupport {

  <E extends EventObject> EventSource<E> getEventSource(Class<E> type);
  
}
