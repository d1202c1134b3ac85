package com.quanotra.SmartEco.Searching;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.List;
import java.util.Map;

/**
 * An abstract base class for binding an adapter that contains classes that
 * derive from {@link INameAndAddress} to a list of views in a layout file.
 */
public abstract class BaseNameAndAddressAdapter extends BaseBindingAdapter<INameAndAddress, BaseNameAndAddressAdapter.FieldName> {

  protected final IPOITypeManager mPoiTypeManager;

  /**
   * An enumeration for the fields and views that are bound in the binded view.
   */
  public enum FieldName {
    /**
     * The title
     */
    FIELD_TITLE,

    /**
     * The distance value, in current distance units
     */
    FIELD_DISTANCE,

    /**
     * The address
     */
    FIELD_ADDRESS,

    /**
     * The icon
     */
    FIELD_ICON,

    /**
     * The "go" button
     */
    FIELD_GO_BUTTON,

    /**
     * The indexed position within the list
     */
    FIELD_POSITION,

    /**
     * The yelp provider icon
     */
    FIELD_YELP_PROVIDER_ICON,

    /**
     * The squares provider icon
     */
    FIELD_SQUARES_PROVIDER_ICON,

  	/**
  	 * The menumania provider icon
  	 */
  	FIELD_MENUMANIA_PROVIDER_ICON
   }

  protected final IResourceProvider mLocationIconProvider;

  /**
   * Constructor
   * @param context The application context.
   * @param poiTypeManager The POI type manager.
   * @param iconProvider An icon provider for POIs that should be listed along with their names.
   * @param layoutID The layout id of the view to be binded.
   * @param fieldAndViewIDMappings mapping between a field name and its ID in the layout.
   */
  public BaseNameAndAddressAdapter(Context context,
                        IPOITypeManager poiTypeManager,
                        IResourceProvider iconProvider,
                        int layoutID,
                        Map<FieldName, Integer> fieldAndViewIDMappings) {
    super(context, layoutID, fieldAndViewIDMappings);
    mPoiTypeManager = poiTypeManager;
    mLocationIconProvider = iconProvider;
  }
  
  /**
   * Binds one mapped field of a row. Fields without a case here are left untouched.
   */
  @Override
  protected void bindView(int position, View fieldView, FieldName fieldName, INameAndAddress item) {
    switch (fieldName) {
      case FIELD_TITLE :
      {
        // The title uses DataStore's default result type for the item, so a POI category shows its
        // category name.
        final CharSequence name = getName(item, DataStore.getDefaultSearchResultType(item));
        ((TextView)fieldView).setText(name);
        break;
      }
      case FIELD_ADDRESS :
      {
        CharSequence address = getAddress(item);
        // Show only if non-0-length text available
        if (address == null || address.length() == 0) {
          fieldView.setVisibility(View.GONE);
        } else {
          fieldView.setVisibility(View.VISIBLE);
          ((TextView)fieldView).setText(address);
        }
      }
      break;
      case FIELD_ICON :
      {
        // An icon id of 0 means no icon. The view is then GONE, so it takes no space.
        int nativeIconId = mLocationIconProvider.getIcon(item.getPOITypeIDs(),
                                  DataStore.getDefaultSearchResultType(item));
        if (nativeIconId != 0) {
          fieldView.setVisibility(View.VISIBLE);
          ((ImageView)fieldView).setImageResource(nativeIconId);
        } else {
          fieldView.setVisibility(View.GONE);
        }
      }
      break;
      case FIELD_POSITION:
        ((TextView)fieldView).setText(position == getCount() - 1 ? 
                                "" : Integer.toString(position + 1));
      default:
      {
        break;
      }
    }
  }
  
  /**
   * Returns the location part of the search result.
   * @param item The search result.
   * @return The location part.  Returns null if no location is associated with the item.
   */
  protected abstract Location getLocation(Object item);
  
  /**
   * Returns the name that should be displayed for the search result.
   * @param item The search result.
   * @param defaultSearchResultType Indicates the default search result type that should
   *                                be assumed if {@link SearchResultType} is unknown.
   */
  protected CharSequence getName(Object item, SearchResultType defaultSearchResultType) {
    // POI categories are named by the POI type manager. Other items use the title field of their
    // formatted address, or their own name when they have no location. When no formatted address
    // is available the result is null.
    final CharSequence name;
    if (defaultSearchResultType == SearchResultType.SEARCH_RESULT_POI_CATEGORY) {
      name = mPoiTypeManager.getName(((INameAndAddress)item).getPOITypeIDs());
    } else {
      final Location location = getLocation(item);
      if (location == null) {
        name = ((INameAndAddress)item).getName();
      } else {
        final FormattedAddress address = location.getFormattedAddress(false);
        if (address == null) {
          name = null;
        } else {
          try {
            name = address.getTitleField();
          } finally {
            // The formatted address is released even if reading the title throws.
            address.release();
          }
        }
      }
    }
    return name;
  }

  /**
   * Returns the address that should be displayed for the search result.
   * @param item The search result.
   */
  protected CharSequence getAddress(Object item) {
    CharSequence address = null;
    final Location location = getLocation(item);
    if (location != null) {
      final FormattedAddress formattedAddressObject = location.getFormattedAddress(false);
      if (formattedAddressObject != null) {
        try {
          // The address is every field after the title field, joined by the delimiter. For fields
          // ["Cafe", "1 Main St", "Springfield"], title index 0 and delimiter ", ", it gives "1
          // Main St, Springfield". If the title is the last field the list is empty and the text
          // is "", which FIELD_ADDRESS hides.
          List<String> allAddressFields = formattedAddressObject.getAllFields();
          List<String> addressFields = allAddressFields.subList(formattedAddressObject.getTitleFieldIndex() + 1, 
              allAddressFields.size());
          address = TextUtils.join(formattedAddressObject.getDelimiter(), addressFields);
        } finally {
          formattedAddressObject.release();
        }
      }
    }
    return address;
  }
}
