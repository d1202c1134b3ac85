/*
 * Fills the views of one list row from a SearchDataPoint, one FieldName at a time, as the
 * SquareStatusAdapter base hands over the view mapped to each field. Each case casts the view to
 * the widget its field expects and fills it from the point's getters, falling back to the point's
 * name, hiding the view or passing an empty default where data is absent.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.UI.RemoteImageView;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.Map;

public class SearchDataPointAdapter extends SquareStatusAdapter<SearchDataPoint, SearchDataPointAdapter.FieldName> {

    @SuppressWarnings("unused")
    private static final String TAG = "SearchDataPointAdapter";

    public enum FieldName {
        FIELD_TITLE,
        FIELD_POITYPE,
        FIELD_DISTANCEUNIT,
        FIELD_DISTANCEVALUE,
        FIELD_DEAL,
        FIELD_GASLOGO,
        FIELD_PRICE,
        FIELD_BRAND,
        FIELD_IMAGE
    }

    private final IResourceProvider mLocationIconProvider;

    public SearchDataPointAdapter(Context context,
            IResourceProvider locationIconProvider,
            int layoutID, Map<FieldName, Integer> fieldIDMap,
            int settingsItemPosition,
            int settingsOffValue,
            LocalDataPointManager.ListType type,
            SquareStatusAdapter.EmptyViewResources emptyViewRes) {
        super(context, layoutID, fieldIDMap, settingsItemPosition, settingsOffValue, type, emptyViewRes);
        mLocationIconProvider = locationIconProvider;
        mFieldMap = fieldIDMap;
    }

    @Override
    protected void bindView(int position, View view, FieldName fieldName, SearchDataPoint item) {
        // Each cast assumes the layout maps the field to a matching widget: TextView for text,
        // ImageView for icons and RemoteImageView for the image; any other widget throws
        // ClassCastException. Both distance fields read the cached getDistance, so a value set
        // through updateDistance is what appears. The price field passes an empty default unit, so
        // a point without a unit hands the formatter an empty string.
        switch(fieldName) {
            /*
             * Title field
             */
            case FIELD_TITLE:
                ((TextView) view).setText(item.getName());
                break;

            /*
             * Geo POI type field
             */
            case FIELD_POITYPE:
                ((ImageView) view).setImageResource(mLocationIconProvider.getSquareIcon(item.getPOITypeIDs()));
                break;

            /*
             * Distance unit field
             */
            case FIELD_DISTANCEUNIT:
                ((TextView) view).setText(UnitFormat.stringForDistanceUnit(item.getDistance()));
                break;

            /*
             * Distance value field
             */
            case FIELD_DISTANCEVALUE:
                ((TextView) view).setText(UnitFormat.stringForDistanceValue(item.getDistance()));
                break;

            /*
             * Deal field
             */
            case FIELD_DEAL:
                // Shown when any of the three providers' deals keys exists, otherwise GONE so the
                // field takes no space in the row.
                view.setVisibility(item.hasDeal() || item.hasSpecial() ? View.VISIBLE : View.GONE);
                break;

            /*
             *  Brand field
             */
            case FIELD_BRAND:
                // Falls back to the point's name when getBrandName is empty, which covers no fuel
                // result, a missing brand and the Unbranded value.
                String brandOrPoiName = item.getBrandName();
                if (brandOrPoiName.isEmpty()) {
                    brandOrPoiName = item.getName();
                }
                ((TextView) view).setText(brandOrPoiName);
                break;

            /*
             * Gas logo field
             */
            case FIELD_GASLOGO:
                ((ImageView) view).setImageResource(mLocationIconProvider.getGasLogoDrawableIconId(item));
                break;

            /*
             * Gas price field
             */
            case FIELD_PRICE:
                ((TextView) view).setText(UnitFormat.stringForGasPrice(item.getPrice(), item.getPriceUnit("")));
                break;

            /*
             * Image field
             */
            case FIELD_IMAGE:
                // getPhotoPath gives null when the preferred result has no image key, and the
                // remote view is then hidden.
                String url = item.getPhotoPath();
                if (url != null) {
                    ((RemoteImageView) view).setUrl(url);
                }
                else {
                    // If there are no photo available for this datapoint, hide the remote view.
                    view.setVisibility(View.GONE);
                }
                break;
        }
    }

}
