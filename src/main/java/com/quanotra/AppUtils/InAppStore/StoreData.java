/*
 * Native-backed product catalogue and licence store. Java code outside the class obtains it
 * through the static create method. It is given a read-only base SQLite database and a writable
 * one, whose handles are acquired and released separately. It then enumerates, finds and adds
 * products and data files, and attaches licences to features. Every operation is a native call on
 * the object named by mNativeID.
 */
package com.quanotra.AppUtils.InAppStore;

import java.util.List;

public final class StoreData
{

    private int mNativeID;

    static
    {
        initIDs();
    }

    private static native void initIDs();
    
    /**
     * Private, so instances come from create or from JNI code.
     */
    private StoreData( int nativeID )
    {
        mNativeID = nativeID;
    }
    
    /**
     * The only way for Java code outside this class to get an instance, since the constructor is
     * private.
     */
    public static native StoreData create();

    //member functions
    public native boolean setBaseSQLiteDB( String dbPath );

    public native boolean setWritableSQLiteDB( String dbPath );

    /**
     * The base and writable databases each have their own acquire and release pair, so one can be
     * released without touching the other.
     */
    public native boolean acquireBaseDatabase();
    
    public native void releaseBaseDatabase();
    
    public native boolean acquireWritableDatabase();

    public native void releaseWritableDatabase();
    
    public native void setSharedSecret( String secret );
    
    public native String getSharedSecret();

    public native List<StoreProduct> enumerateProducts();
    
    public native StoreProduct findProduct( String name );
    
    public native boolean resolveAllProducts();
    
    public native List<ProductDataFile> enumerateDataFiles();
    
    public native ProductDataFile findProductFile( String guid );

    public native ProductDataFile addProductFile( String name, String localFile );
    
    /**
     * Forms a begin and end pair with endDataImport.
     */
    public native void beginDataImport();
    
    public native void endDataImport();
    
    public native StoreProduct addProduct( String productRef, StoreProduct.ProductType productType);
    
    /**
     * Licences are attached by feature name and given as a LicenseBlob handle.
     */
    public native boolean addLicense( String feature, LicenseBlob license );
    
    public native boolean isSameAs(StoreData other);
}
