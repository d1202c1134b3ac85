/*
 * Fills a row of child image slots with the square logos of an aggregated item's sub-items, using
 * each sub-item's own presenter to bind its FieldSquareLogo field into a slot.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.view.ViewGroup;

import com.quanotra.SmartEco.ContentTemplate.ContentTemplateResolver;
import com.quanotra.SmartEco.ContentTemplate.Presenter.ContentPresenterBase;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.Logger;

public class FieldAggregatedLogo implements IField<IDataWrapper> {
    public static final String FIELD_ID = "FieldAggregatedLogo";
    private static final String TAG = FieldAggregatedLogo.class.getSimpleName();

    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {
        ViewGroup viewGroup = (ViewGroup) view;

        // Hide all views
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            viewGroup.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        // Post each attribution icon.
        for (int i = 0, j = 0; i < viewGroup.getChildCount() && j < contentItem.getCount(); ++j) {
            View childImageView = viewGroup.getChildAt(i);
            IDataWrapper dataWrapper = contentItem.getItem(j);
            try {
                ContentPresenterBase contentPresenter = ContentTemplateResolver.getContentPresenter(dataWrapper);
                if (contentPresenter != null) {
                    IField<IDataWrapper> field = contentPresenter.getField("FieldSquareLogo");
                    if (field != null) {
                        field.bindView(dataWrapper, childImageView);
                        if (childImageView.getVisibility() == View.VISIBLE) {
                            ++i;
                        }
                    }
                } else {
                    Logger.w(TAG, "Failed to find presenter for data: " + dataWrapper.getProvider());
                }
            } finally {
                // Each sub-item obtained from getItem is released here, including when no
                // presenter was found.
                dataWrapper.release();
            }
        }

        return true;
    }
}
