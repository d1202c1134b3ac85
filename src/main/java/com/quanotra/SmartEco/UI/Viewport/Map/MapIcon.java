/*
 * An unchangeable map marker made of a position, a MapIconTypeInfo, an optional display number and
 * list index, and an optional highlight entry and source object. Icons are added and removed
 * through MapController and handed back to MapInteractionListener.onMapIconPress. Only number,
 * type info and position decide equality and hash, so two markers that differ only in index,
 * highlight or source object are treated as the same icon.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem;

public final class MapIcon
{
     private final int mNumber; // Icon number used to be displayed.

     private final MapIconTypeInfo mTypeInfo;

     private final GeographicCoord mPosition;

     private final HighlightedItem.HighlightedItemIndex mHli;

     private final Object mObject; // the actual object generating the MapIcon

     /**
      * Position in some caller's list, or -1 when the icon has none.
      */
     private final int mIndex;

     // Constructor for general icons
     public MapIcon(GeographicCoord position, MapIconTypeInfo typeInfo)
     {
         // A number and index of -1 mean "none", and the highlight entry and source object are
         // null.
         this(position, typeInfo, -1, -1, null, null);
     }

     // Constructor for icons with an index
     public MapIcon(GeographicCoord position, MapIconTypeInfo typeInfo, int index)
     {
         this(position, typeInfo, -1, index, null, null);

     }

     public MapIcon(GeographicCoord position, MapIconTypeInfo typeInfo, int number, int index,
                    HighlightedItem.HighlightedItemIndex hli, Object object)
     {
         assert(position != null);
         // Cloned so that later changes to the caller's coordinate don't move this icon.
         mPosition = position.clone();
         assert(typeInfo != null);
         mTypeInfo = typeInfo;
         // The assert statements run only when Java assertions are enabled, so number and index
         // below -1 are not rejected otherwise.
         assert(number >= -1);
         mNumber = number;
         assert(index >= -1);
         mIndex = index;

         mHli = hli;
         mObject = object;
     }

     public GeographicCoord getPosition()
     {
         return mPosition;
     }

     public MapIconTypeInfo getTypeInfo()
     {
         return mTypeInfo;
     }

     public HighlightedItem.HighlightedItemIndex getHli()
     {
         return mHli;
     }

     public Object getObject()
     {
         return mObject;
     }

     public int getNumber()
     {
         return mNumber;
     }

     public int getIndex()
     {
         return mIndex;
     }

     // Is this icon equivalent to the one provided?
     @Override
     public boolean equals(Object object)
     {
         boolean result = object instanceof MapIcon;
         if (result)
         {
             if (this == object)
             {
                 result = true;
             }
             else
             {
                 MapIcon other = (MapIcon)object;
                 // Index, highlight entry and source object are left out, so icons built from
                 // different objects at the same place with the same type and number compare
                 // equal.
                 result = mNumber == other.getNumber() && 
                          mTypeInfo.equals(other.getTypeInfo()) &&
                          mPosition.equals(other.getPosition());
             }
         }
         return result;
     }

     @Override
     public int hashCode()
     {
         // Built from the same three fields as equals, so equal icons always hash alike; for
         // example number 2 adds 2 to 7 times the type hash plus 13 times the position hash.
         return mNumber +
                mTypeInfo.hashCode()*7 + 
                mPosition.hashCode()*13;
     }

     // Get a human readable string representation of the current object.
     @Override
     public String toString()
     {
         StringBuilder builder = new StringBuilder();
         builder.append("MapIcon [");
         
         builder.append("number: ").append(mNumber);

         builder.append(", typeinfo:").append(mTypeInfo);

         builder.append(", position: (").append(mPosition).append(")");

         builder.append("]");

         return builder.toString();
     }
}
