package com.quanotra.mutable;

/** 
 * A mutable 32-bit signed integer.
 * 
 */
public class MutableInteger
{
    // Value to store.
    public int mValue = 0;
}
