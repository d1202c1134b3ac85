package com.quanotra.SmartEco.Searching;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;
import com.quanotra.SmartEco.Util.MapIconUtil;
import com.quanotra.SmartEco.Util.SearchResultHighlighter;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.Map;

/**
 * An abstract base class for binding an adapter that contains classes implementing
 * {@link ISearchResult} to a list of views in a layout file.
 *
 */
public abstract class BaseSearchResultAdapter extends BaseNameAndAddressAdapter {

  /**
   * Constructor
   * @param context The application context.
   * @param poiTypeManager The POI type manager.
   * @param iconProvider An icon provider for POIs that should be listed along with their names.
   * @param layoutID The layout id of the view to be binded.
   * @param fieldAndViewIDMappings mapping between a field name and its ID in the layout.
   */
  public BaseSearchResultAdapter(Context context,
                        IPOITypeManager poiTypeManager,
                        IResourceProvider iconProvider,
                        int layoutID,
                        Map<FieldName, Integer> fieldAndViewIDMappings) {
    super(context, poiTypeManager, iconProvider, layoutID, fieldAndViewIDMappings);
  }

  /**
   * Gets the map icon type associated with a specific search result.
   * @param searchResult The search result.
   * @return The map icon type associated with the search result.
   */
  public MapIconTypeInfo getMapIconType(ISearchResult searchResult)
  {
    return MapIconUtil.getMapIconType(searchResult, mPoiTypeManager);
  }
  
  /**
   * Overrides the address, distance, title and icon bindings; every other field goes to the base
   * class.
   */
  @Override
  protected void bindView(int position, View fieldView, FieldName fieldName, INameAndAddress item) {
    // Items bound by this adapter must implement ISearchResult, or this cast throws.
    final ISearchResult searchResult = (ISearchResult)item;
    switch (fieldName) {
      case FIELD_ADDRESS :
      {
        final CharSequence address = getAddress(item);
        if (address == null || address.length() == 0) {
          fieldView.setVisibility(View.GONE);
        } else {
          // SPANNABLE keeps any highlight spans in the text from SearchResultHighlighter.
          fieldView.setVisibility(View.VISIBLE);
          ((TextView)fieldView).setText(address, TextView.BufferType.SPANNABLE);
        }
        break;
      }
      case FIELD_DISTANCE :
      {
        ((TextView)fieldView).setText(getDistance(searchResult));
        break;
      }
      case FIELD_TITLE :
      {
        final CharSequence name = getName(searchResult, searchResult.getType());
        ((TextView)fieldView).setText(name, TextView.BufferType.SPANNABLE);
        break;
      }
      case FIELD_ICON :
      {
        // Uses the result's own type rather than DataStore's default type.
        int nativeIconId = mLocationIconProvider.getIcon(searchResult.getPOITypeIDs(),
                                                        searchResult.getType());
        if (nativeIconId != 0) {
          ((ImageView)fieldView).setImageResource(nativeIconId);
          fieldView.setVisibility(View.VISIBLE);
        } else {
          // INVISIBLE rather than GONE keeps the icon's space, so rows with and without icons line
          // up.
          fieldView.setVisibility(View.INVISIBLE);
        }
        break;
      }
      default:
      {
        super.bindView(position, fieldView, fieldName, item);
        break;
      }
    }
  }

  @Override
  protected Location getLocation(Object item) {
    return ((ISearchResult)item).getLocation();
  }
  
  /**
   * Returns the name that should be displayed for the search result.
   * @param item The search result.
   * @param defaultSearchResultType Indicates the default search result type that should
   *                                be assumed if {@link SearchResultType} is unknown.
   */
  @Override
  protected CharSequence getName(Object item, SearchResultType defaultSearchResultType) {
    final CharSequence name;
    // Non-category results take the highlighted title (first part); categories fall back to the
    // POI type name.
    if (defaultSearchResultType != SearchResultType.SEARCH_RESULT_POI_CATEGORY) {
      name = (CharSequence) SearchResultHighlighter.buildHighlightedTitleAndDetail((ISearchResult) item).first;
    } else {
      name = super.getName(item, defaultSearchResultType);
    }
    return name;
  }
  
  /**
   * Returns the address that should be displayed for the search result.
   * @param item The search result.
   */
  @Override
  protected CharSequence getAddress(Object item) {
    CharSequence address = null;
    ISearchResult result = (ISearchResult) item;
    // Non-category results take the highlighted detail (second part); categories use the fields
    // after the title.
    if (result.getType() != SearchResultType.SEARCH_RESULT_POI_CATEGORY) {
      address = (CharSequence) SearchResultHighlighter.buildHighlightedTitleAndDetail((ISearchResult)item).second;
    } else {
      address = super.getAddress(item);
    }
    return address;
  }

  /**
   * Returns null, which shows no text, for categories and for negative distances.
   */
  private static String getDistance(final ISearchResult searchResult) {
    final int distance = searchResult.getDistanceFromOrigin();
    final String distanceString;
    if (searchResult.getType() == SearchResultType.SEARCH_RESULT_POI_CATEGORY
        || distance < 0) {
      distanceString = null;
    } else {
      distanceString = UnitFormat.stringForDistance(distance);
    }
    return distanceString;
  }
}
