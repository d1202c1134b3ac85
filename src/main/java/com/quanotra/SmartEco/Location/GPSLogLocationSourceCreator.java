/*
 * Builds log-replay location sources: each create() wraps a new GPSLogLogSource for the file name
 * given at construction.
 */
package com.quanotra.SmartEco.Location;

class GPSLogLocationSourceCreator implements ILocationSourceCreator
{
    private final String mLogFile;
    
    public GPSLogLocationSourceCreator(final String logFile)
    {
        mLogFile = logFile;
    }
    
    @Override
    public LocationSourceType getType()
    {
        return LocationSourceType.LOG;
    }

    @Override
    public LocationSource create()
    {
        // Each call creates a new data source over the same file.
        return new LogLocationSource(new GPSLogLogSource(mLogFile));
    }
}
