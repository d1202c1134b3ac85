package com.quanotra.mutable;

/** 
 * A mutable double precision floating point.
 * 
 */
public class MutableDouble
{
    // Value to store.
    public double mValue = 0;
}
