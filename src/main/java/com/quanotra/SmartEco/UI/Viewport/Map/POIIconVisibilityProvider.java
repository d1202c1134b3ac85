/*
 * Answers a yes-or-no value for each POI icon type through one get method.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.POIIconType;

public interface POIIconVisibilityProvider
{
    boolean get(POIIconType iconType);
}
