/*
 * Holds the SafeID enum. SAFE_ID_COUNT comes last, with ordinal 6.
 */
package com.quanotra.EML.PersistentStorage;

public class PersistentStorage
{
  public static enum SafeID
  {
    CONTACTS, 
    MYPLACES, 
    ONETOUCH, 
    RECENT, 
    WISHLIST, 
    DISTRIBUTEDROUTE, 
    SAFE_ID_COUNT;
  }
}
