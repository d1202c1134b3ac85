/*
 * Shows the image named by an item's image value. A RemoteImageView receives the URL directly; a
 * plain ImageView gets a scaled bitmap loaded through SquareWidgetUtil. The view is hidden when
 * there is no value, when the string is not a well-formed URL in the remote case, or when no
 * bitmap could be loaded.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.UI.RemoteImageView;
import com.quanotra.SmartEco.Util.SquareWidgetUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class FieldDetailedImage implements IField<IDataWrapper> {
    public static final String FIELD_ID = "FieldDetailedImage";

    /**
     * Fallback bitmap size used when the view has not been measured yet.
     */
    private final int DEFAULT_BITMAP_WIDTH = 194;
    private final int DEFAULT_BITMAP_HEIGHT = 90;

    /**
     * Well-formed means the java.net.URL constructor accepts the string; this checks syntax only,
     * not reachability.
     */
    private static boolean isUrl(String url) {
        boolean bValid = false;
        try {
            new URL(url);
            bValid = true;
        } catch (MalformedURLException e) {
            bValid = false;
        }
        
        return bValid;
    }

    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {
        String imageUrl = contentItem.getValueForKey("image");
        if (imageUrl != null) {
            if (view instanceof RemoteImageView) {
                if (!isUrl(imageUrl)) {
                    view.setVisibility(View.INVISIBLE);
                    return true;
                }

                ((RemoteImageView) view).setUrl(imageUrl, false);
                
            } else {

                int w = view.getWidth();
                int h = view.getHeight();
                // A zero width or height, as before the first layout pass, falls back to 194 by
                // 90.
                if (w == 0 || h == 0) {
                    w = DEFAULT_BITMAP_WIDTH;
                    h = DEFAULT_BITMAP_HEIGHT;
                }
                
                Bitmap bitmap = SquareWidgetUtil.loadScaledBitmap(imageUrl, w, h);
                if (bitmap == null) {
                    view.setVisibility(View.INVISIBLE);
                    return true;
                }
                
                // The bitmap currently shown is recycled before it is replaced, so its memory is
                // freed.
                if ((BitmapDrawable) (((ImageView) view).getDrawable()) != null){
                    ((BitmapDrawable) (((ImageView) view).getDrawable())).getBitmap().recycle();
                }
                ((ImageView) view).setImageBitmap(bitmap);
                
            }
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
        return true;
    }
}
