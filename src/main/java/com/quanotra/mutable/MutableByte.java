package com.quanotra.mutable;

/** 
 * A mutable 8-bit signed integer.
 * 
 */
public class MutableByte
{
    // Value to store.
    public byte mValue = 0;
}
