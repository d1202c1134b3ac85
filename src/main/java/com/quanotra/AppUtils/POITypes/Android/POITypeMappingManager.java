package com.quanotra.AppUtils.POITypes.Android;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.POITypeMapping;

import java.util.List;

//! A POI Type Mapper
public final class POITypeMappingManager implements ReferenceCountable
{
    // constructor called by java -> native (internal to native)
    private POITypeMappingManager (int id) { mNativeID = id; }

    //! Constructor
    //! @param poiTypeNamesFilename Path to poi type names filename
    //! @param poiTypeSortKeys Path to poi type sort keys filename
    //! @param iconMapping Icon type mapping
    //! @param typeIDToIconMapping POI type ID to icon mapping
    public POITypeMappingManager (String poiTypeNamesFilename, String poiTypeSortKeys, POIIconTypeToIconMapping iconMapping, POITypeIDToIconMapping typeIDToIconMapping)
    {
        // No Java field keeps the filenames or the two mappings; they reach only the native side,
        // and this object holds nothing but mNativeID.
        nativeConstructor (poiTypeNamesFilename, poiTypeSortKeys, iconMapping, typeIDToIconMapping);
    }

    /**
     * The arguments keep the public constructor's order: names file, sort keys file, icon type
     * mapping, then type ID mapping.
     */
    private native void nativeConstructor (String filename, String filename2, POIIconTypeToIconMapping mapping1, POITypeIDToIconMapping mapping2);

    @Override
    public native void retain ();

    private native void checkRelease ();

    /**
     * checkRelease is called while the handle is still set; clearing mNativeID first would leave
     * it nothing to act on.
     */
    @Override
    protected void finalize () { checkRelease (); mNativeID = 0; }

    //! Set the POI type names file
    //! @param poiTypeNamesFilename Path to poi type names filename
    public native void setPOITypeNamesFile (String poiTypeNamesFilename);

    //! Get the icon type
    //! @param idType Array of POI type ID's for a POI
    public native POIIconType getPOIIconType (List<Integer> idType, boolean loopInto);

    //! Get the icon type
    //! @param idType Array of POI type ID's for a POI
    public native POIIconType getPOIIconType (List<Integer> idType);

    //! Get the POI type name
    //! @param idType Array of POI type ID's for a POI
    //! @return Friendly name for the POI
    public native String getName (List<Integer> idType);

    //! Get the POI's icon
    //! @param idType Array of POI type ID's for a POI
    //! @return Icon for the POI
    public native int getIcon (List<Integer> idType);

    //! Get the POI's sort key
    //! @param idType Array of POI type ID's for a POI
    //! @return Sort key for the poi type
    public native int getSortKey (List<Integer> idType);

    //! Compares the POI type against a given POI type ID
    //! @param idType POI type
    //! @param poiType POI type ID
    public native boolean isPOIType (List<Integer> idType, int poiType);

    //! Get the POI type mapping object
    //! @return The POI type mapping
    public native POITypeMapping getPOITypeMapping ();

    //! Test if two POI type mappers are identical
    //! @param other Other POI type mapper to test with
    //! @return True if identical, false if not
    public native boolean isSameAs (POITypeMappingManager other);

    @Override
    public native void release ();
    @Override
    public native void logRefCount ();
    /**
     * This is the only instance state. The private int constructor lets native code wrap an
     * existing object by its handle.
     */
    private int mNativeID;
    /**
     * This runs once at class load, ahead of every constructor and native method.
     */
    private static native void initIDs ();
    static { initIDs (); }
}
