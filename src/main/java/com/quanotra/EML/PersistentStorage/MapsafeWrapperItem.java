/*
 * Item record combining an address, a list of attributes and descriptive strings. Construction
 * runs through native constructors, much like the other record classes.
 */
package com.quanotra.EML.PersistentStorage;

import java.util.List;

public final class MapsafeWrapperItem
{
  private static native void initIDs();

  private native void nativeConstructor();

  private native void nativeConstructor(Void paramVoid, int paramInt);

  public MapsafeWrapperItem()
  {
    nativeConstructor();
  }

  private MapsafeWrapperItem(Void p_This, int p_NativePtr) {
    nativeConstructor(p_This, p_NativePtr);
  }

  static
  {
    initIDs();
  }

  /**
   * Nested record, so an item carries its address as a separate MapsafeWrapperAddress object.
   */
  public MapsafeWrapperAddress mAddress;
  /**
   * Attributes are stored inline here, while MapsafeWrapper.createAttribute attaches them by item
   * identifier instead.
   */
  public List<MapsafeWrapperAttribute> mAttributes;
  public long mCreatedAt;
  public String mDescription;
  public String mAccessGroupName;
  public String mGeometry;
  public String mId;
  public String mName;
  public String mObjectType;
  public String mPermalink;
  public String mProviderKey;
  public String mProviderName;
  /**
   * Plain boolean flag, set by whoever fills the record.
   */
  public boolean mReadOnly;
}
