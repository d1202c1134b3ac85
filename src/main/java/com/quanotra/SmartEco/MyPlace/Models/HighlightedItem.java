/*
 * Describes which search result is highlighted and how. Parcelable identifiers record a highlight
 * type and a local ID, and contact identifiers add a detail type and detail name. getIndex
 * resolves an identifier against a MapSafeItemSearchResultList by looking up its local ID, giving
 * a HighlightedItemIndex with the list position, or null when the ID is absent.
 * cloneWithNewLocalID re-targets an identifier to another local ID, and
 * cloneWithNewResultListIndex re-targets an index to another position. Parcel fields are written
 * base first, then contact detail, and the Parcel constructors read them back in that order.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanotra.SmartEco.Persistence.MapSafeItemSearchResultList;

public class HighlightedItem
{
  public static enum HighlightDetailType
  {
    /**
     * Ordinals of both enums are written to parcels, so reordering or inserting constants changes
     * how parcelled values are read back.
     */
    HIGHLIGHT_DETAIL_NONE,  HIGHLIGHT_DETAIL_LOCATION,  HIGHLIGHT_DETAIL_PHONE;
    
    private HighlightDetailType() {}
  }
  
  public static enum HighlightType
  {
    HIGHLIGHT_INVISIBLE,  HIGHLIGHT_PRESSED;
    
    private HighlightType() {}
  }
  
  public static class HighlightedItemIndex
  {
    /**
     * Position within the result list at the time of resolution, unlike the local ID, which
     * identifies the item itself.
     */
    public final int  mResultListIndex;
    public final HighlightType mHighlightType;
    public final HighlightedItem.HighlightDetailType mDetailType;
    public final String       mDetailName;
    
    public HighlightedItemIndex(HighlightType highlightType, int resultListIndex)
    {
      mHighlightType = highlightType;
      mResultListIndex = resultListIndex;
      mDetailType = HighlightedItem.HighlightDetailType.HIGHLIGHT_DETAIL_NONE;
      // With the two-argument form, the detail is always NONE and the name is null.
      mDetailName = null;
    }
    
    public HighlightedItemIndex(HighlightType highlightType, int resultListIndex, HighlightedItem.HighlightDetailType detailType, String detailName)
    {
      mHighlightType = highlightType;
      mResultListIndex = resultListIndex;
      mDetailType = detailType;
      mDetailName = detailName;
    }
    
    /**
     * Keeps the highlight and detail and swaps only the position, for when the same item sits at
     * another index.
     */
    public HighlightedItemIndex cloneWithNewResultListIndex(int resultListIndex)
    {
      return new HighlightedItemIndex(mHighlightType, resultListIndex, mDetailType, mDetailName);
    }
  }
  
  public static abstract class HighlightItemIdentifier
    implements Parcelable
  {
    public final HighlightedItem.HighlightType mHighlightType;
    /**
     * Key passed to indexOfLocalID by getIndex; it stays valid when list order changes, whereas a
     * position would not.
     */
    public final long  mLocalID;
    
    public HighlightItemIdentifier(HighlightType highlightType, long localID)
    {
      mHighlightType = highlightType;
      mLocalID = localID;
    }
    
    public HighlightItemIdentifier(Parcel source)
    {
      // Must read in the order writeToParcel writes: highlight ordinal, then local ID. An ordinal
      // outside the enum throws ArrayIndexOutOfBoundsException.
      mHighlightType = HighlightType.values()[source.readInt()];
      mLocalID = source.readLong();
    }
    
    public abstract HighlightItemIdentifier cloneWithNewLocalID(long newLocalID);
    
    public abstract HighlightedItem.HighlightedItemIndex getIndex(MapSafeItemSearchResultList resultList);
    
    public int describeContents()
    {
      return 0;
    }
    
    /**
     * Subclasses call this first and append their own fields, so the base fields always lead the
     * parcel.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeInt(mHighlightType.ordinal());
      dest.writeLong(mLocalID);
    }
  }
  
  public static class HighlightSingleItemIdentifier
    extends HighlightedItem.HighlightItemIdentifier
  {
    /**
     * Android needs a static CREATOR on each concrete Parcelable class, so every concrete
     * identifier declares one that rebuilds through its Parcel constructor.
     */
    public static final Parcelable.Creator<HighlightSingleItemIdentifier> CREATOR = new Parcelable.Creator()
    {
      public HighlightedItem.HighlightSingleItemIdentifier createFromParcel(Parcel source)
      {
        return new HighlightedItem.HighlightSingleItemIdentifier(source);
      }
      
      public HighlightedItem.HighlightSingleItemIdentifier[] newArray(int size)
      {
        return new HighlightedItem.HighlightSingleItemIdentifier[size];
      }
    };
    
    public HighlightSingleItemIdentifier(HighlightType highlightType, long localID)
    {
      super(highlightType, localID);
    }
    
    public HighlightSingleItemIdentifier(Parcel source)
    {
      super(source);
    }
    
    public HighlightedItem.HighlightItemIdentifier cloneWithNewLocalID(long newLocalID)
    {
      return new HighlightSingleItemIdentifier(mHighlightType, newLocalID);
    }
    
    public HighlightedItem.HighlightedItemIndex getIndex(MapSafeItemSearchResultList resultList)
    {
      int resultIndex = resultList.indexOfLocalID(mLocalID);
      // A negative result from indexOfLocalID means not found and yields null. For example, 3
      // gives an index at position 3 with detail NONE.
      return resultIndex >= 0 ? new HighlightedItem.HighlightedItemIndex(mHighlightType, resultIndex) : null;
    }
  }
  
  /**
   * Shared base for the contact location and phone identifiers. It adds the detail type and name,
   * while each subclass fixes the detail type and implements cloneWithNewLocalID.
   */
  private static abstract class HighlightContactItemIdentifier
    extends HighlightedItem.HighlightItemIdentifier
  {
    private final HighlightedItem.HighlightDetailType mDetailType;
    protected final String       mDetailName;
    
    HighlightContactItemIdentifier(HighlightType highlightType, long contactLocalID, HighlightedItem.HighlightDetailType detailType, String detailName)
    {
      super(highlightType, contactLocalID);
      mDetailType = detailType;
      mDetailName = detailName;
    }
    
    public HighlightContactItemIdentifier(Parcel source)
    {
      super(source);
      // Read after the base fields, matching the order used in writeToParcel below.
      mDetailType = HighlightedItem.HighlightDetailType.values()[source.readInt()];
      mDetailName = source.readString();
    }
    
    public HighlightedItem.HighlightedItemIndex getIndex(MapSafeItemSearchResultList resultList)
    {
      int contactItemIndex = resultList.indexOfLocalID(mLocalID);
      // Same lookup as for a single item, but the detail travels along so the highlight can point
      // at one location or phone of the contact.
      return contactItemIndex < 0 ? null : new HighlightedItem.HighlightedItemIndex(mHighlightType, contactItemIndex, mDetailType, mDetailName);
    }
    
    public void writeToParcel(Parcel dest, int flags)
    {
      super.writeToParcel(dest, flags);
      dest.writeInt(mDetailType.ordinal());
      dest.writeString(mDetailName);
    }
  }
  
  public static class HighlightContactLocationIdentifier
    extends HighlightedItem.HighlightContactItemIdentifier
  {
    public static final Parcelable.Creator<HighlightContactLocationIdentifier> CREATOR = new Parcelable.Creator()
    {
      public HighlightedItem.HighlightContactLocationIdentifier createFromParcel(Parcel source)
      {
        return new HighlightedItem.HighlightContactLocationIdentifier(source);
      }
      
      public HighlightedItem.HighlightContactLocationIdentifier[] newArray(int size)
      {
        return new HighlightedItem.HighlightContactLocationIdentifier[size];
      }
    };
    
    /**
     * The location type becomes the detail name, and the detail type is always LOCATION.
     */
    public HighlightContactLocationIdentifier(HighlightType highlightType, long contactLocalID, String locationType)
    {
      super(highlightType, contactLocalID, HighlightedItem.HighlightDetailType.HIGHLIGHT_DETAIL_LOCATION, locationType);
    }
    
    public HighlightContactLocationIdentifier(Parcel source)
    {
      super(source);
    }
    
    public HighlightedItem.HighlightContactLocationIdentifier cloneWithNewLocalID(long newLocalID)
    {
      // Carries the detail name over as the location type, so only the local ID changes.
      return new HighlightContactLocationIdentifier(mHighlightType, newLocalID, mDetailName);
    }
  }
  
  public static class HighlightContactPhoneIdentifier
    extends HighlightedItem.HighlightContactItemIdentifier
  {
    public static final Parcelable.Creator<HighlightContactPhoneIdentifier> CREATOR = new Parcelable.Creator()
    {
      public HighlightedItem.HighlightContactPhoneIdentifier createFromParcel(Parcel source)
      {
        return new HighlightedItem.HighlightContactPhoneIdentifier(source);
      }
      
      public HighlightedItem.HighlightContactPhoneIdentifier[] newArray(int size)
      {
        return new HighlightedItem.HighlightContactPhoneIdentifier[size];
      }
    };
    
    /**
     * The phone type becomes the detail name, and the detail type is always PHONE.
     */
    public HighlightContactPhoneIdentifier(HighlightType highlightType, long contactLocalID, String phoneType)
    {
      super(highlightType, contactLocalID, HighlightedItem.HighlightDetailType.HIGHLIGHT_DETAIL_PHONE, phoneType);
    }
    
    public HighlightContactPhoneIdentifier(Parcel source)
    {
      super(source);
    }
    
    public HighlightedItem.HighlightContactPhoneIdentifier cloneWithNewLocalID(long newLocalID)
    {
      return new HighlightContactPhoneIdentifier(mHighlightType, newLocalID, mDetailName);
    }
  }
}
