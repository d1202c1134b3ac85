/*
 * Reports the NULL source type and builds a new NullLocationSource on each create call.
 */
package com.quanotra.SmartEco.Location;

class NullLocationSourceCreator implements ILocationSourceCreator {
    @Override
    public LocationSourceType getType() {
        return LocationSourceType.NULL;
    }

    @Override
    public LocationSource create() {
        return new NullLocationSource();
    }
}
