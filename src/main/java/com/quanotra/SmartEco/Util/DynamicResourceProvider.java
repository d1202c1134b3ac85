/*
 * Looks up Android resource ids by name at run time through Resources.getIdentifier, always in the
 * fixed package held in mPackageName.
 */
package com.quanotra.SmartEco.Util;

import android.content.Context;

/**
 * Class for retrieving resource id using resource name.
 */
public class DynamicResourceProvider {
    
    private static final String mPackageName = "com.quanotra.SmartGPS";
    
    /**
     * Must keep the same order as ResourceType, whose ordinal indexes this array; e.g. Drawable,
     * ordinal 5, picks "drawable".
     */
    private static final String[] mResourceTypeName = { "anim", "array", "attr", "color", "dimen", "drawable", "id",
            "integer", "layout", "raw", "string", "style", "styleable", "xml" };
    
    public enum ResourceType {
        Anim, Array, Attr, Color, Dimen, Drawable, Id, Integer, Layout, Raw, String, Style, Styleable, Xml
    }

    public static int getResourceIDByName(final Context aContext, final ResourceType aResourceType,
            final String aResourceName) {
        // Stays 0 for a null context, the same value getIdentifier returns for a name it cannot
        // find.
        int resId = 0;
        if (aContext != null) {
            resId = aContext.getResources().getIdentifier(aResourceName,
                    mResourceTypeName[aResourceType.ordinal()], mPackageName);
        }
        return resId;
    }
}
