/*
 * Stand-in for the native engine (libEML): CacheLoggingManager, the map tile cache's status log.
 * The stand-in has no tile cache: recording makes the log file (with no entries), and playback
 * starts when the log file exists and changes nothing.
 */
package com.quanotra.standin;

import com.quanotra.EML.CacheLoggingManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(CacheLoggingManager.class)
public class ShadowCacheLoggingManager
{
    @Implementation
    protected boolean startLogging(String logFilePath)
    {
        try
        {
            File log = new File(logFilePath);
            return log.isFile() || log.createNewFile();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Implementation
    protected boolean startLogPlayback(String logFilePath)
    {
        return new File(logFilePath).isFile();
    }
}
