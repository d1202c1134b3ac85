/*
 * Contract for objects with a retain count: retain, release, and log the count.
 */
package com.quanotra.Common;

public interface ReferenceCountable
{
    void retain();
    void release();
    void logRefCount();
}
