/*
 * Optionally inserts one extra "any" row at position 0 in front of a wrapped ListAdapter. When the
 * flag is off, every call is passed straight through. When it is on, position 0 is answered
 * locally and later positions are shifted down by one before delegating. setShowAnyItem toggles
 * the row and notifies the observers registered through this wrapper, so the list re-reads the
 * count.
 */
package com.melvera.SmartGPS.Search;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melvera.SmartGPS.R;

import java.util.HashSet;
import java.util.Set;

public class ListAdapterWrapper implements ListAdapter
{
	/**
	 * Observers registered through this wrapper, kept so that setShowAnyItem can notify them
	 * itself; the wrapped adapter does not know about the extra row.
	 */
	private final Set<DataSetObserver> mDataSetObservers = new HashSet<DataSetObserver>();
	private ListAdapter mAdapter;
	private int mLayout;
	/**
	 * A view id inside mLayout that receives the "any" label.
	 */
	private int mTextView;
	private boolean mShowAnyItem;

	public ListAdapterWrapper(ListAdapter listAdapter, int anyLayout, int anyTextView, boolean showAnyItem)
	{
		mAdapter = listAdapter;
		mLayout = anyLayout;
		mTextView = anyTextView;
		mShowAnyItem = showAnyItem;
	}

	public void setShowAnyItem(boolean showAnyItem)
	{
		mShowAnyItem = showAnyItem;
		// The row count changes with the flag, so attached lists must re-query.
		for (DataSetObserver observer : mDataSetObservers)
		{
			observer.onChanged();
		}
	}
	
	public boolean isAnyItem(int position)
	{
		return mShowAnyItem && (position == 0);
	}
	
	/**
	 * Maps a wrapper position to the wrapped adapter's position. With the row shown, position 3
	 * gives 2 and position 0 gives -1, so callers should check isAnyItem first.
	 */
	public int getOriginalPosition(int position)
	{
		return mShowAnyItem ? position - 1 : position;
	}
	
	@Override
	public int getCount()
	{
		return mShowAnyItem ? mAdapter.getCount() + 1 : mAdapter.getCount();
	}

	@Override
	public Object getItem(int position)
	{
		Object result;
		if (mShowAnyItem)
		{
			// The "any" row has no backing item and yields null.
			result = position == 0 ? null : mAdapter.getItem(position - 1);
		}
		else
		{
			result = mAdapter.getItem(position);
		}
		return result;
	}

	@Override
	public long getItemId(int position)
	{
		long id;
		if (mShowAnyItem)
		{
			id = position == 0 ? 0 : mAdapter.getItemId(position - 1); 
		}
		else
		{
			id = mAdapter.getItemId(position);
		}
		return id;
	}

	@Override
	public int getItemViewType(int position)
	{
		int viewType;
		if (mShowAnyItem)
		{
			// The "any" row is inflated anew on each call, so it is excluded from view recycling.
			viewType = position == 0 ? AdapterView.ITEM_VIEW_TYPE_IGNORE : mAdapter.getItemViewType(position - 1);
		}
		else
		{
			viewType = mAdapter.getItemViewType(position);
		}
		return viewType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		if (mShowAnyItem)
		{
			if (position == 0)
			{
				// The row is built from the layout ids passed to the constructor, and its text is
				// always the fixed "any" string.
				LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = li.inflate(mLayout, parent, false);

		        // Customize additional item...
		        TextView text = (TextView)v.findViewById(mTextView);
		        text.setText(R.string.ID_SEARCH_ANY_ITEM);
			}
			else
			{
				v = mAdapter.getView(position - 1, convertView, parent);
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
		// While the extra row is shown, every wrapped row's position is off by one, so ids are not
		// reported as stable.
		return !mShowAnyItem && mAdapter.hasStableIds();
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
		return mAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position)
	{
		boolean isEnabled;
		if (mShowAnyItem)
		{
			// The "any" row is always selectable.
			isEnabled = position == 0 ? true : mAdapter.isEnabled(position - 1);
		}
		else
		{
			isEnabled = mAdapter.isEnabled(position);
		}
		return isEnabled;
	}
}
