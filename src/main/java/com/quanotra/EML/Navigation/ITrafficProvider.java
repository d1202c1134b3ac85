package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

/**
 * Implementers must also supply retain, release and logRefCount from ReferenceCountable.
 */
public interface ITrafficProvider extends ReferenceCountable {
	/** Sets the property specified
    by name to the value specified by value.

    @param name property to set
    @param value property value */
  public void setProperty(String name, String value);

  /** Requests to enable or disable generation of new events.
  @param enable New state of the event generation -- true: starts generating events, false: stops generating events. */
  public void enableNewEvents(boolean enable);

}
