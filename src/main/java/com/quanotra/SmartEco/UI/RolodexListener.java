package com.quanotra.SmartEco.UI;

/**
 * 
 * Interface used to detect events in the Rolodex View.
 * 
 */
public interface RolodexListener
{
    /** The types of motion that shifted the contents */
    enum RolodexMotion
    {
        /**
         * FLIP, ROLL_UP and ROLL_DOWN describe what started a roll. They are passed to
         * onRollStarted as its motion argument.
         */
        FLIP,
        ROLL_UP,
        ROLL_DOWN,
        TAP
    }

    /**
     * This notifies the listener that the first interaction has started
     */
    void onInteractionStarted();

    /**
     * This notifies the listener that a roll has started
     * 
     * @param dataPointIndex
     *            the index in the list of data points
     * @param rollingUp
     *            whether or not the view is rolling up
     * @param motion
     *            the type of motion that started the roll
     */
    void onRollStarted(int dataPointIndex, boolean rollingUp, RolodexMotion motion);

    /**
     * This notifies the listener that a roll is completed
     * 
     * @param dataPointIndex
     *            the index in the list of data points
     * @param rollingUp
     *            whether or not the view is rolling up
     */
    void onRollCompleted(int dataPointIndex, boolean rollingUp);

    /**
     * This notifies the listener that the view has been tapped
     * 
     * @param dataPointIndex
     *            the index in the list of data points
     */
    void onTap(int dataPointIndex);
}
