/*
 * Native-backed product prerequisite whose only operation besides identity comparison is validate,
 * which answers with one of three ValidationResult values.
 */
package com.quanotra.AppUtils.InAppStore;

public final class ProductPrerequisite
{

    private static native void initIDs();
    
    static
    {
        initIDs();
    }
    
    public enum ValidationResult
    {
        vrSatisfied,
        vrSatisfiable,
        vrUnsatisfiable
    }

    private int mNativeID;

    private ProductPrerequisite( int nativeID )
    {
        mNativeID = nativeID;
    }
 
    public native ValidationResult validate();

    public native boolean isSameAs(ProductPrerequisite other);
}
