/*
 * Client for a remote store of safes, items and attributes, with every operation implemented
 * natively. Instances come from the static create factory. setAccessParameters can later replace
 * one base URL and one key. Items are linked to safes by identifier through addItemToSafe and
 * removeItemFromSafe, and attributes are created against an item identifier. Results come back as
 * booleans, new identifier strings, single records or lists of the record classes. Instances are
 * reference counted.
 */
package com.quanotra.EML.PersistentStorage;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

public final class MapsafeWrapper
  implements ReferenceCountable
{
  private static native void initIDs();

  /**
   * Private, so outside Java callers obtain instances through create.
   */
  private MapsafeWrapper(int p_NativeID) {
    mNativeID = p_NativeID;
  }

  public native boolean setAccessParameters(String p_BaseURL, String p_AuthApiKey);

  public native List<MapsafeWrapperSafe> getAllSafes();

  public native MapsafeWrapperSafe getSafe(String p_Identifier);

  public native String createSafe(MapsafeWrapperSafe p_Safe);

  public native boolean updateSafe(MapsafeWrapperSafe p_Safe);

  public native boolean deleteSafe(String p_Identifier);

  public native List<MapsafeWrapperSafe> searchSafes(String p_Keyword);

  public native List<MapsafeWrapperAttribute> getItemAttributes(String p_ItemId, String p_SafeId);

  public native MapsafeWrapperAttribute getAttribute(String p_Identifier);

  /**
   * The owning item's identifier is passed separately because MapsafeWrapperAttribute has no field
   * referring to its item.
   */
  public native String createAttribute(MapsafeWrapperAttribute p_Attribute, String p_ItemId);

  public native boolean updateAttribute(MapsafeWrapperAttribute p_Attribute);

  public native boolean deleteAttribute(String p_Identifier);

  public native List<MapsafeWrapperItem> getAllItems();

  public native List<MapsafeWrapperItem> getItemsInSafe(String p_SafeId);

  public native MapsafeWrapperItem getItem(String p_ItemId);

  public native String createItem(MapsafeWrapperItem p_Item);

  public native boolean updateItem(MapsafeWrapperItem p_Item);

  public native boolean deleteItem(String p_Identifier);

  public native List<MapsafeWrapperItem> searchItems(String p_Keyword);

  /**
   * Both arguments are identifier strings, item first and safe second, the same order
   * removeItemFromSafe uses.
   */
  public native boolean addItemToSafe(String p_ItemId, String p_SafeId);

  public native boolean removeItemFromSafe(String p_ItemId, String p_SafeId);

  public native boolean syncAllInOne();

  public native boolean sync();

  public native boolean identify(String p_UserName, String p_Password);

  public native String getApplicationUserId();

  public native String getLastError();

  public native boolean isSameAs(MapsafeWrapper p_MapsafeWrapper);

  public native void retain();

  public native void release();

  private native void checkRelease();

  public native void logRefCount();

  /**
   * checkRelease runs before the handle is cleared.
   */
  protected void finalize() {
    checkRelease();
    mNativeID = 0;
  }

  /**
   * Of the five strings, the first three are base URLs and the last two are API keys. By contrast,
   * setAccessParameters takes just one URL and one key.
   */
  public static native MapsafeWrapper create(String p_BaseURL, String p_AuthenticationBaseURL, String p_DiscoveryBaseURL, String p_AuthApiKey, String p_AuthMapsafeApiKey);

  static
  {
    initIDs();
  }

  private int mNativeID;
}
