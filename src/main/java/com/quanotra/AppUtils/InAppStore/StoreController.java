/*
 * Java handle for a reference-counted native in-app store controller. Callers construct it with a
 * base product name and a device ID, then point it at XML, database and package locations. They
 * register an IStoreControllerListener whose native adapter receives the controller's
 * notifications, and take pending work one StoreAction at a time with getNextStoreAction.
 * StoreAction and its data are nested native-backed classes, and each binds its own native IDs in
 * a static initializer. Finalization calls checkRelease before clearing mNativeID.
 */
package com.quanotra.AppUtils.InAppStore;

import com.quanotra.Common.ReferenceCountable;

public final class StoreController implements ReferenceCountable
{
    private static native void initIDs();
    
    static
    {
        initIDs();
    }

    /**
     * One constant for each field of StoreActionData: product or data file.
     */
    public enum StoreActionType
    {
        satProduct,
        satDataFile;
    }
    
    public enum ProductAction
    {
        paPurchase,
        paInstall,
        paLicense,
        paExtend,
        paUnknown;
    }
    
    public enum DataFileAction
    {
        dfaDownload,
        dfaLicense,
        dfaUnknown;
    }
    
    public static final class ProductActionData
    {
        /**
         * initIDs here resolves to ProductActionData's own static native method declared below,
         * not StoreController's, so each nested class binds its IDs when it is first loaded.
         */
        static
        {
            initIDs();
        }
        
        /**
         * No Java code in this file assigns these public fields.
         */
        public StoreProduct mProduct;
        public ProductAction mAction;

        public ProductActionData()
        {
            nativeConstructor();
        }
        
        /**
         * A Void parameter can only receive null, so the first argument carries no value;
         * nativePtr is handed straight to the native constructor.
         */
        private ProductActionData( Void dummy, int nativePtr )
        {
            // dummy is unused, but nescessary to keep the VM happy
            nativeConstructor( dummy, nativePtr );
        }

        private native void nativeConstructor();

        private native void nativeConstructor( Void dummy, int nativePtr );
        
        private static native void initIDs();
    }
    
    public static final class DataFileActionData
    {
        static
        {
            // Calls DataFileActionData's own initIDs, which shadows the outer class's method of
            // the same name.
            initIDs();
        }
        
        public ProductDataFile mDataFile;
        public DataFileAction mAction;

        public DataFileActionData()
        {
            nativeConstructor();
        }
        
        private DataFileActionData( Void dummy, int nativePtr )
        {
            // dummy is unused, but nescessary to keep the VM happy
            nativeConstructor( dummy, nativePtr );
        }

        private native void nativeConstructor();

        private native void nativeConstructor( Void dummy, int nativePtr );
        
        private static native void initIDs();
    }
    
    public static final class StoreActionData
    {
        static
        {
            // Calls StoreActionData's own initIDs, which shadows the outer class's method of the
            // same name.
            initIDs();
        }
        
        /**
         * Exactly one field per StoreActionType constant.
         */
        public ProductActionData mProductActionData;
        public DataFileActionData mDataFileActionData;

        public StoreActionData()
        {
            nativeConstructor();
        }
        
        private StoreActionData( Void dummy, int nativePtr )
        {
            // dummy is unused, but nescessary to keep the VM happy
            nativeConstructor( dummy, nativePtr );
        }

        private native void nativeConstructor();

        private native void nativeConstructor( Void dummy, int nativePtr );
        
        private static native void initIDs();
    }
    
    // This is read-only returned data. We don't need to look ahead to pre-support ctors
    public static final class StoreAction
    {
        /**
         * StoreAction has no public constructor, so callers only obtain one as a return value from
         * native methods such as getNextStoreAction.
         */
        static
        {
            initIDs();
        }
        
        private StoreAction( Void dummy, int nativePtr )
        {
            // dummy is unused, but nescessary to keep the VM happy
            nativeConstructor( dummy, nativePtr );
        }

        private native void nativeConstructor( Void dummy, int nativePtr );
        
        private static native void initIDs();
        
        public StoreActionType mActionType;
        public StoreActionData mActionData;
    }

    private int mNativeID;

    /**
     * Wraps an existing native object by ID; it is private, so only native code or this class uses
     * it.
     */
    private StoreController( int nativeID )
    {
        mNativeID = nativeID;
    }
    
    /**
     * mNativeID is left for nativeConstructor to set, and both strings are passed to native code
     * unchanged.
     */
    public StoreController( String baseProductName, String deviceID )
    {
        nativeConstructor( baseProductName, deviceID );
    }

    private native void nativeConstructor( String baseProductName, String deviceID );

    /**
     * The proper method to call for sending store actions.
     * @param storeControllerListener listener whose native adapter receives the store actions
     */
    public void setStoreActionListener( IStoreControllerListener storeControllerListener )
    {
        // Resolves to the private native overload because getNativeAdapter returns a
        // NativeAdapter. A null listener throws NullPointerException here, before any native call.
        setStoreActionListener( storeControllerListener.getNativeAdapter() );
    }
    
    private native void setStoreActionListener( IStoreControllerListener.NativeAdapter nativeAdapter );
    
    @Override
    public native void retain();
    
    @Override
    public native void release();
    
    @Override
    public native void logRefCount();

    public native boolean isSameAs(StoreController other);
    
    public native void setXMLFileName( String value );
    
    public native void setReadOnlyDatabase( String value );
    
    public native String getSharedSecret();
    
    public native void setWritableDatabase( String value );
    
    public native String getWritableDatabase();
    
    /**
     * Attempts to (re)acquire a writeable database handle. It is only required to
     * be called if the db was released at some time
     * @return boolean indicating success
     */
    public native boolean reinit();

    public native void resetWritableState();
    
    public native void setBasePackageDir( String value );
    
    public native void setWritablePackageDir( String value );
    
    public native void rescanLicenses();

    /**
     * Takes a StoreProduct and reports success as a boolean.
     */
    public native boolean createDataFileLicenses( StoreProduct product );
    
    public native void setDebugSubscriptionInterval( long value );
    
    public native StoreAction getNextStoreAction();
    
    /**
     * Returns a StoreData handle, the type that exposes product and data-file lookup.
     */
    public native StoreData getStoreData();
    
    private native void checkRelease();
    
    @Override
    protected void finalize()
    {
        // checkRelease is called while mNativeID still holds the handle; it is zeroed afterwards.
        checkRelease();
        mNativeID = 0;
    }
}
