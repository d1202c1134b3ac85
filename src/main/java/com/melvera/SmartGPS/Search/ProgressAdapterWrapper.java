/*
 * Appends a trailing status row after the rows of a wrapped ListAdapter for as long as the search
 * progress is not completed. The status row sits at position equal to the wrapped count, and every
 * position-based call tests for it before delegating without any shift. setProgress and
 * setDistance change what that row shows, or whether it exists, and notify the observers
 * registered here. For example, with three results while still searching, the count is 4 and
 * position 3 is the status row; once the search is completed, the count drops to 3.
 */
package com.melvera.SmartGPS.Search;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melvera.SmartGPS.R;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.HashSet;
import java.util.Set;

public class ProgressAdapterWrapper implements ListAdapter
{
	/**
	 * Observers registered through this wrapper, notified directly when progress or distance
	 * change, because the wrapped adapter cannot report those changes.
	 */
	private final Set<DataSetObserver> mDataSetObservers = new HashSet<DataSetObserver>();
	private ListAdapter mAdapter;
	private Context mContext;
	private int mLayout;
	private int mTextView;
	private SearchProgress mProgress;
	/**
	 * Distance shown in the status text while the search continues; zero or less selects the plain
	 * progress text.
	 */
	private float mDistance;

	public ProgressAdapterWrapper(Context context, ListAdapter listAdapter, int progressLayout, int progressTextView)
	{
		mContext = context;
		mAdapter = listAdapter;
		mLayout = progressLayout;
		mTextView = progressTextView;
		// A new wrapper starts in the continuing state, so the status row is visible until
		// completion is set.
		mProgress = SearchProgress.SearchProgressContinuing;
		mDistance = 0;
	}
	
	public SearchProgress getProgress()
	{
		return mProgress;
	}

	public void setProgress(SearchProgress progress)
	{
		mProgress = progress;
		for (DataSetObserver observer : mDataSetObservers)
		{
			observer.onChanged();
		}
	}

	public void setDistance(float distance)
	{
		mDistance = distance;
		for (DataSetObserver observer : mDataSetObservers)
		{
			observer.onChanged();
		}
	}
	
	@Override
	public int getCount()
	{
		// The extra row exists in every state except completed, including error states, where it
		// shows the error text.
		return mProgress != SearchProgress.SearchProgressCompleted ? mAdapter.getCount() + 1 : mAdapter.getCount();
	}

	@Override
	public Object getItem(int position)
	{
		// Only the status row can match the wrapped count, because wrapped rows run from 0 to
		// count-1; it has no item.
		return mAdapter.getCount() == position ? null : mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return mAdapter.getCount() == position ? 0 : mAdapter.getItemId(position);
	}

	@Override
	public int getItemViewType(int position)
	{
		// The status row is inflated fresh on each call and is kept out of view recycling.
		return mAdapter.getCount() == position ? AdapterView.ITEM_VIEW_TYPE_IGNORE : mAdapter.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		if (mAdapter.getCount() == position)
		{
			LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = li.inflate(mLayout, parent, false);

		    // Customize additional item...
		    TextView text = (TextView)v.findViewById(mTextView);
		    if (mProgress == SearchProgress.SearchProgressContinuing)
		    {
				// A distance that has not yet been set (0) falls back to the text without a
				// distance; otherwise the distance is truncated to a long before formatting.
				if (mDistance <= 0)
				{
					text.setText(R.string.ID_SEARCH_PROGRESS);
				}
				else
				{
					text.setText(String.format(mContext.getString(R.string.ID_SEARCH_PROGRESS_WITH_DISTANCE), UnitFormat.stringForDistance((long) mDistance)));
				}
		    }
		    else
			{
				// Without an active network the failure is reported as a network error.
				ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				// No active network yields a null NetworkInfo, which selects the network-error
				// message; otherwise the generic error text is shown.
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo == null)
				{
					text.setText(R.string.ID_SEARCH_PROGRESS_NETWORK_ERROR);
				}
				else
				{
					text.setText(R.string.ID_SEARCH_PROGRESS_ERROR);
				}
			}
		}
		else
		{
			v = mAdapter.getView(position, convertView, parent);
		}
		return v;
	}

	@Override
	public int getViewTypeCount()
	{
		return mAdapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds()
	{
		// While the status row is present, the reported ids are not stable.
		return mProgress == SearchProgress.SearchProgressCompleted ? mAdapter.hasStableIds() : false;
	}

	@Override
	public boolean isEmpty()
	{
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		mDataSetObservers.add(observer);
		mAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		mAdapter.unregisterDataSetObserver(observer);
		mDataSetObservers.remove(observer);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// The status row is disabled, so the list as a whole cannot report all items as enabled
		// until it is removed.
		return mProgress == SearchProgress.SearchProgressCompleted ? mAdapter.areAllItemsEnabled() : false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// The status row cannot be clicked.
		return mAdapter.getCount() == position ? false : mAdapter.isEnabled(position);
	}
}
