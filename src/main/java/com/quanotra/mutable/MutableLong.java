package com.quanotra.mutable;

/** 
 * A mutable 64-bit signed integer.
 * 
 */
public class MutableLong
{
    // Value to store.
    public long mValue = 0;
}
