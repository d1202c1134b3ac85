/*
 * Presents a fixed list of extra views ahead of the rows of a wrapped ListAdapter, so a ListView
 * sees one combined list. Every position-based call checks whether the position falls among the
 * extra views. If it does, the call answers for the extra view; if not, the position is shifted
 * down by the number of extra views and the call is delegated. For example, with one extra view
 * and five adapter rows the count is 6, position 0 is the extra view, and position 3 maps to
 * adapter row 2.
 */
package com.melvera.SmartGPS.Search;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtraViewsAdapterWrapper implements ListAdapter
{
	private final Set<DataSetObserver> mDataSetObservers = new HashSet<DataSetObserver>();
	private List<View> mListOfExtraViews;
	private ListAdapter mAdapter;

	public ExtraViewsAdapterWrapper(ListAdapter listAdapter, List<View> listOfExtraViews)
	{
		if (listAdapter == null)
		{
			throw new IllegalArgumentException();
		}
		
		mAdapter = listAdapter;
		// A null list is replaced by an empty one, so the size() calls below stay valid and the
		// wrapper simply mirrors the wrapped adapter.
		mListOfExtraViews = listOfExtraViews == null ? new ArrayList<View>() : listOfExtraViews;
	}

	@Override
	public int getCount()
	{
		return mAdapter.getCount() + mListOfExtraViews.size();
	}

	private boolean isExtraView(int position)
	{
		// Extra views occupy positions 0 to size-1; every later position belongs to the wrapped
		// adapter.
		return (position < mListOfExtraViews.size());
	}
	
	@Override
	public Object getItem(int position)
	{
		// Extra views have no backing item.
		Object result = null;
		if (!isExtraView(position))
		{
			result = mAdapter.getItem(position - mListOfExtraViews.size());
		}
		return result;
	}

	@Override
	public long getItemId(int position)
	{
		// Extra views use their own position as id, while adapter rows keep the wrapped adapter's
		// ids.
		return isExtraView(position) ? position : mAdapter.getItemId(position - mListOfExtraViews.size()); 
	}

	@Override
	public int getItemViewType(int position)
	{
		// The same View instance is handed out for an extra view on every call, so it is marked as
		// ignored to keep the list from recycling it for other rows.
		return isExtraView(position) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : mAdapter.getItemViewType(position - mListOfExtraViews.size());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// For an extra view, convertView is ignored and the stored instance is returned as is.
		return isExtraView(position) ? mListOfExtraViews.get(position) : mAdapter.getView(position - mListOfExtraViews.size(), convertView, parent);
	}

	@Override
	public int getViewTypeCount()
	{
		return mAdapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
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
		// Forwarding lets change notifications from the wrapped adapter reach the list that
		// observes this wrapper.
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
		return mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Extra views are always clickable, whatever the wrapped adapter reports.
		return isExtraView(position) ? true : mAdapter.isEnabled(position - mListOfExtraViews.size());
	}
}
