/*
 * Loads the item's BoxArtImages_Full URL into a RemoteImageView and hides the view when that value
 * is absent.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.UI.RemoteImageView;

public class FieldMovieImage implements IField<IDataWrapper> {
    public static final String FIELD_ID = "FieldMovieImage";
    public FieldMovieImage(CommonConfig config) {
    }

    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {
        String imageUrl = contentItem.getValueForKey("BoxArtImages_Full");
        // Unlike FieldDetailedImage, the string is not checked for URL syntax before it is handed
        // to the view.
        if (imageUrl != null) {
            ((RemoteImageView) view).setUrl(imageUrl, false);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
        return true;
    }
}
