package com.quanotra.mutable;

/** 
 * A mutable 16-bit signed integer.
 * 
 */
public class MutableShort
{
    // Value to store.
    public short mValue = 0;
}
