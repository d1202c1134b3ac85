/*
 * Modal progress overlay that adds one inflated progress view to a RelativeLayout root and removes
 * it again. mIsOpen makes show and hide idempotent, so repeated calls never add the view twice or
 * remove a view that is absent. setText changes the progress label whether or not the overlay is
 * showing.
 */
package com.melvera.SmartGPS;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ModalProgressView {
    private RelativeLayout mRoot;
    private View mView;
    private boolean mIsOpen;
    private TextView mTextView;
    
    public ModalProgressView(Activity activity) {
        // The first child of the activity's content view must be a RelativeLayout, or the cast
        // fails.
        this((RelativeLayout)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0),
                activity.getLayoutInflater());
    }

    public ModalProgressView(final RelativeLayout root, final LayoutInflater layoutInflater) {
        // Inflated with no parent; the layout params set next make it fill the root when it is
        // added.
        mView = layoutInflater.inflate(R.layout.view_progress, null);
        mView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        mTextView = (TextView)mView.findViewById(R.id.progressText);
        mRoot = root;
        mIsOpen = false;
    }
    
    public void setText(final int stringId) {
        mTextView.setText(stringId);
    }
    
    public void setText(final String text) {
        mTextView.setText(text);
    }
    
    public void setVisibility(boolean isVisible) {
        if (isVisible) {
            show();
        } else {
            hide();
        }
    }
    
    public void show() {
        if (!mIsOpen) {
            mIsOpen = true;
            mRoot.addView(mView);
        }
    }

    public void hide() {
        if (mIsOpen) {
            mIsOpen = false;
            mRoot.removeView(mView);
        }
    }
    
    public boolean isOpen() {
        return mIsOpen;
    }

}
