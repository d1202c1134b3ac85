package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.Util.Assert;

/**
 * Extension to ListView that when enabled, toggles the background colour of every
 * second item.
 * This is a convenience class designed to be a drop in replacement for ListView 
 * and to make working with theme attributes and the view hierarchy easier.
 */
public class TwoColourListView extends ListView 
{
    public TwoColourListView(Context context)
    {
        this(context, null, 0);
    }

    public TwoColourListView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public TwoColourListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Copied into each wrapper when setAdapter runs, so call enableHeaders before setAdapter for
     * it to take effect.
     */
    private boolean mEnableHeaders;

    /**
     * Adapter that transparently wraps the real adapter and applies a two colour
     * background.
     */
    private static class TwoColourAdapter implements ListAdapter
    {
        private final ListAdapter mRealAdapter;
        private final Drawable mBackgroundDrawable;
        private final int mHeaderColour;
        private final Context mContext;
        private boolean mEnableHeaders;
        private int[] mColorMapping;
        
        /**
         * The theme must define listviewBackgroundTwocolour. Without it the assert below fails.
         */
        TwoColourAdapter( ListAdapter adapter, 
                          Context context,
                          boolean enableHeaders )
        {
            mContext = context;
            mRealAdapter = adapter;
            //get the drawable
            TypedValue themedBackground = new TypedValue();
            if ( mContext.getTheme().resolveAttribute( R.attr.listviewBackgroundTwocolour, themedBackground, true ) )
            {
                mBackgroundDrawable = mContext.getResources().getDrawable( themedBackground.resourceId );
            }
            else
            {
                mBackgroundDrawable = null;
            }
            Assert.assertNotNull( mBackgroundDrawable );
            mHeaderColour = mContext.getResources().getColor(R.color.theme_white);
            mEnableHeaders = enableHeaders;
            generateColourMappings();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View toReturn = mRealAdapter.getView(position, convertView, parent);
            Drawable viewBackground = toReturn.getBackground();
            // A view gets a fresh copy of the themed drawable unless its background already shares
            // that drawable's constant state. Setting a level then cannot change other rows'
            // backgrounds.
            if ( viewBackground == null || 
                 viewBackground.getConstantState() != mBackgroundDrawable.getConstantState() )
            {
                //take a new copy of our drawable that we can apply levels to and apply it
                viewBackground = mBackgroundDrawable.getConstantState().newDrawable();
                //we use deprecated setting as setBackground is API 16. 
                toReturn.setBackgroundDrawable(viewBackground);
            }
            //needs to be careful if trying to share these state objects - 
            //i.e. recycled view may have already modified the background drawable and it may not yet have been redrawn
            viewBackground.setLevel(mColorMapping[position]);
            
            //Update the font colours
            if(mColorMapping[position] == 2 && toReturn instanceof TextView)
            {
                TextView headerText = (TextView)toReturn;
                headerText.setTextColor(mHeaderColour);
            }
            return toReturn;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            mRealAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            mRealAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount()
        {
            return mRealAdapter.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return mRealAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return mRealAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds()
        {
            return mRealAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position)
        {
            return mRealAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount()
        {
            return mRealAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty()
        {
            return mRealAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return mRealAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position)
        {
            return mRealAdapter.isEnabled(position);
        }
        
        /**
         * Purpose of this is to listen to changes in the underling data set
         */
        private DataSetObserver mDataSetObserver = new DataSetObserver()
        {
            //override this to detect when we need to repopulate drawable level
            @Override
            public void onChanged()
            {
                // Recomputes levels whenever the data changes, because adding or removing a header
                // shifts the alternation below it.
                generateColourMappings();
            }

            @Override
            public void onInvalidated()
            {
                //freak out ... attempt to recover gracefully
                mColorMapping = null;
            }
        };
        
        /**
         * Builds one level per item. Headers count only when enabled. For items A, B, header, C, D
         * the levels are 0, 1, 2, 0, 1.
         */
        private void generateColourMappings()
        {
            mColorMapping = new int[mRealAdapter.getCount()];
            int jitter = 0;
            for (int i = 0; i < mColorMapping.length; i++)
            {
                if(mEnableHeaders && mRealAdapter.getItem(i) instanceof PreferenceCategory)
                {
                    mColorMapping[i] = 2;
                    //Ensure that we get the same colour alternation on the items below header
                    jitter = (i+1)%2;
                }
                else
                {
                    mColorMapping[i] = (i+jitter)%2;
                }
            }

        }
        
    }
    
    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // Drops the old wrapper's observer from its real adapter. Otherwise an old wrapper would
        // keep rebuilding mappings for an adapter it no longer shows.
        TwoColourAdapter realAdapter = (TwoColourAdapter) super.getAdapter();
        if(realAdapter != null)
            realAdapter.unregisterDataSetObserver(realAdapter.mDataSetObserver);
        
        if(adapter != null)
        {
            TwoColourAdapter twoColourAdapter = new TwoColourAdapter(adapter, getContext(), mEnableHeaders);
            // The observer must be registered so later data changes regenerate the colour mapping.
            twoColourAdapter.registerDataSetObserver(twoColourAdapter.mDataSetObserver);
            super.setAdapter(twoColourAdapter);
        }
        else
        {
            super.setAdapter(null);
        }
    }

    @Override
    public ListAdapter getAdapter()
    {
        // extract real adapter from wrapped adapter
        TwoColourAdapter wrappedAdapter = (TwoColourAdapter)super.getAdapter();
        // Callers get back the adapter they passed in, never the wrapper.
        return wrappedAdapter != null ? wrappedAdapter.mRealAdapter : null;
    }
    
    public void enableHeaders(boolean enable)
    {
        mEnableHeaders = enable;
    }
}
