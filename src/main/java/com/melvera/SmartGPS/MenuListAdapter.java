/*
 * List adapter over its own copy of MenuListItem objects. changeList replaces the contents and
 * notifies observers, and the base adapter calls bindView once per mapped field to fill either an
 * image view with the item's icon or a text view with its name.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MenuListAdapter extends BaseBindingAdapter<MenuListItem, MenuListAdapter.FieldName> {
	public enum FieldName {
		FIELD_ICON,
		FIELD_TEXT,
	}

	private final ArrayList<MenuListItem> mMenuList = new ArrayList<MenuListItem>();

	public MenuListAdapter(final Context context, final int layout, final Map<FieldName, Integer> fieldNameIdMap) {
		super(context, layout, fieldNameIdMap);
	}

	public void changeList(final List<MenuListItem> list) {
		// The identity check keeps clear() from emptying the list that is about to be copied; a
		// null list just clears.
		if (mMenuList != list) {
			mMenuList.clear();
			if (list != null) {
				mMenuList.addAll(list);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMenuList.size();
	}

	@Override
	public MenuListItem getItem(int position) {
		Assert.assertFalse(position < 0 || position >= mMenuList.size());
		return mMenuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever changeList reorders the items.
		Assert.assertFalse(position < 0 || position >= mMenuList.size());
		return position;
	}

	@Override
	protected void bindView(final int position, final View view, final FieldName fieldName, final MenuListItem item) {
		switch (fieldName) {
		case FIELD_ICON:
			((ImageView)view).setImageResource(item.getIconId());
			break;
		case FIELD_TEXT:
			((TextView)view).setText(item.getName());
			break;
		}
	}
}
