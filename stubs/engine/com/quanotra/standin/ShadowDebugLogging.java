/*
 * Stand-in for the native engine (libEML): DebugLogging. Keeps the log consoles that
 * addLogConsole and removeLogConsole name, and hands each of them the engine stand-in's own log
 * lines (log), under the engine's namespace "EML".
 */
package com.quanotra.standin;

import com.quanotra.Common.DebugLogging;
import com.quanotra.Common.LogConsole;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(DebugLogging.class)
public class ShadowDebugLogging
{
    private static final List<LogConsole> sConsoles = new CopyOnWriteArrayList<LogConsole>();

    @Implementation
    protected static void addLogConsole(LogConsole console)
    {
        sConsoles.add(console);
    }

    @Implementation
    protected static void removeLogConsole(LogConsole console)
    {
        sConsoles.remove(console);
    }

    /** One log line of the engine, at an android.util.Log priority, to each console. */
    static void log(int priority, String text)
    {
        for (LogConsole console : sConsoles)
        {
            console.output(priority, "EML", text);
        }
    }

    @Resetter
    public static void reset()
    {
        sConsoles.clear();
    }
}
