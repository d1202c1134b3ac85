package com.quanotra.SmartEco.UI.Navigation.Dashboard;

import com.quanotra.SmartEco.UI.Rolodex;

/**
 * A controller that turns a dashboard square's view on and off.
 */
public interface DashboardSquareController {

    /**
     * Sets whether the view should be visible.
     *
     * @param latch whether the view should be visible
     */
    public void setVisible(boolean latch);

    /**
     * Gets the visibility state of this view.
     *
     * @return the current visibility state
     */
    public boolean getVisibility();

    /**
     * Gets the square's unique identifier string.
     *
     * @return the unique identifier for this square
     */
    public String getSquareIdentifier();

    /**
     * Gets the Rolodex tied to this square. The contract does not say whether the result may be
     * null, so callers should check before use.
     */
    public Rolodex getRolodex();

    /**
     * Unregisters the controller.
     */
    public void destroy();

}
