package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;

/** An interface that adds functionality for checking or linking related traffic events. */
public interface ITrafficEventCollection extends ITrafficEvent {
  /** @suppress Returns the native ID of the instance that is wrapped by this object. */
  public int getNativeID_ITrafficEventCollection();

  
  /** Returns true if any of the events in the collection has a common event segment with the given event. */
  public boolean hasCommonPartWithEvent(ITrafficEvent other);

  /** Returns true if any of the events in the collection has a common event segment with any event in the given collection. */
  public boolean hasCommonPartWithEventCollection(ITrafficEventCollection other_events);

  /** Returns number of events in the collection. */
  public long getEventCount();

  /** Returns the event at the given index. */
  public ITrafficEvent getEvent(long idx);

  /** Joins the event with the collection. <br>@return True if successfully joined, false otherwise. */
  public boolean joinWithEvent(ITrafficEvent event);

  /** Same as #joinWithEvent(ITrafficEvent) but for multiple events. <br>@return True if successfully joined, false otherwise. */
  public boolean joinWithEvent(ITrafficEventCollection collection);
  
  /** Returns the position where the event segment begins. */
  @Override
  public GeographicCoord getStartPosition();
}
