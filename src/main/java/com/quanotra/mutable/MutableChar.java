package com.quanotra.mutable;

/** 
 * A mutable unsigned 16-bit integer character.
 * 
 */
public class MutableChar
{
    // Value to store.
    public char mValue = 0;
}
