/*
 * Shows a status icon in an ImageView according to a mode read from the config. In "Static" mode
 * it always shows the no-data icon. In "Rds" mode it asks the SquareStatus for RDS availability
 * and shows the signal icon or the no-data icon. Any other mode logs a warning and hides the view.
 * The drawables load lazily through getIcon and are cached in this instance.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.DynamicResourceProvider;
import com.quanotra.SmartEco.Util.DynamicResourceProvider.ResourceType;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.SquareStatus;

public class FieldSquareStatus implements IField<IDataWrapper>
{
    public static final String FIELD_ID = "FieldSquareStatus";

    private static final String TAG = FieldSquareStatus.class.getSimpleName();

    /**
     * The mode is read under this key and falls back to Static when the key is missing or the
     * config is null.
     */
    private static final String CONFIG_KEY_TYPE = "Type";
    private static final String TYPE_STATIC = "Static";
    private static final String TYPE_RDS = "Rds";

    private final SquareStatus mStatus;
    private final String mType;

    private static final String ICON_EMPTY = "square_bottom_nodata";
    private static final String ICON_RDS = "square_signal";

    /**
     * These stay null until first used. Each bindView call writes getIcon's result back into them,
     * so a resource is looked up only once per instance.
     */
    private Drawable mEmptyIcon;
    private Drawable mRdsIcon;

    public FieldSquareStatus(SquareStatus mQuareStatus, CommonConfig commonConfig)
    {
        mStatus = mQuareStatus;
        mType = commonConfig != null ? commonConfig.getString(CONFIG_KEY_TYPE, TYPE_STATIC) : TYPE_STATIC;
    }

    @Override
    public boolean bindView(IDataWrapper dataWrapper, View view)
    {
        Drawable icon = null;

        if (mType.equals(TYPE_STATIC))
        {
            mEmptyIcon = getIcon(view.getContext(), ICON_EMPTY, mEmptyIcon);

            icon = mEmptyIcon;
        }
        else if (mType.equals(TYPE_RDS))
        {
            // Availability is checked on every bind, so the icon follows changes in the shared
            // SquareStatus between binds.
            if (mStatus.isRDSAvailble())
            {
                mRdsIcon = getIcon(view.getContext(), ICON_RDS, mRdsIcon);

                icon = mRdsIcon;
            }
            else
            {
                mEmptyIcon = getIcon(view.getContext(), ICON_EMPTY, mEmptyIcon);

                icon = mEmptyIcon;
            }
        }
        else
        {
            // Here icon stays null, so the view below becomes INVISIBLE.
            Logger.w(TAG, "Unknown status type detected " + mType);
        }

        ((ImageView) view).setImageDrawable(icon);

        view.setVisibility(icon != null ? View.VISIBLE : View.INVISIBLE);

        return true;
    }

    /**
     * Returns the given cached drawable when it is non-null, and otherwise resolves iconKey to a
     * drawable ID by name and loads it. A null key returns the cached value unchanged, which may
     * be null.
     */
    private Drawable getIcon(Context context, String iconKey, Drawable drawable)
    {
        if (iconKey != null)
        {
            if (drawable == null)
            {
                drawable = context.getResources()
                        .getDrawable(
                                DynamicResourceProvider.getResourceIDByName(context,
                                        ResourceType.Drawable, iconKey));
            }
        }

        return drawable;
    }
}
