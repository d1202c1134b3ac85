package com.quanotra.mutable;

/** 
 * A mutable floating point.
 * 
 */
public class MutableFloat
{
    // Value to store.
    public float mValue = 0;
}
