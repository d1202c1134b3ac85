/*
 * Supplies the MapIcon that belongs to a given integer index.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

public interface MapIconProvider
{
    public MapIcon getIcon(int index);
}
