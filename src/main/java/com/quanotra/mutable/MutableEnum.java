package com.quanotra.mutable;

/** 
 * A mutable enumeration.
 * 
 */
public class MutableEnum
{
    // Value to store.
    public Enum mValue = null;
}
