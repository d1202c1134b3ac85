package com.quanotra.mutable;

/** 
 * A mutable 1-bit boolean.
 * 
 */
public class MutableBoolean
{
    // Value to store.
    public boolean mValue = false;
}
