/*
 * Shows a dismissible menu as a fragment added to a parent container. show stores the layout
 * choice in the fragment arguments. onCreateView inflates the layout, attaches an adapter to the
 * list, and then lets a host activity that implements ActionMenuListener fill the menu through
 * addItem. Tapping the background or any item removes the fragment. The adapter exists only once
 * onCreateView has run, so addItem, updateItem and notifyDataSetChanged must come after it, for
 * example from onCreateActionMenu.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.Widget.ControlBar;

/**
 * Displays a menu list, using the landscape layout when it is requested and the device is in
 * the landscape orientation.
 */
public class ActionMenuFragment extends Fragment {
    /**
     * Implemented by the host activity to populate the menu. It is called once for each view
     * creation, after the adapter is attached to the list.
     */
    public static interface ActionMenuListener {
        void onCreateActionMenu(ActionMenuFragment menu);
    }

    /**
     * Keeps the landscape flag in the arguments bundle, so the choice survives when the fragment
     * is re-created. The commit is asynchronous, so the view and adapter do not yet exist when
     * this returns.
     */
    public static void show(
            final FragmentManager fragmentManager,
            final int parentId,
            final String tag,
            final boolean useLandscapeLayout) {

        final ActionMenuFragment fragment = new ActionMenuFragment();

        final Bundle bundle = new Bundle();
        bundle.putBoolean(USE_LANDSCAPE_LAYOUT, useLandscapeLayout);
        fragment.setArguments(bundle);

        fragmentManager.beginTransaction().add(
                parentId, fragment, tag).commit();
    }

    /**
     * Requires the fragment to be attached to an activity, because the removal goes through that
     * activity's support fragment manager.
     */
    public void dismiss() {
        getActivity().getSupportFragmentManager().beginTransaction().
        remove(this).commit();
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // The landscape layout is used only when the flag is set and the current orientation is
        // landscape. With the flag true in portrait, the normal layout is inflated.
        if (getArguments().getBoolean(USE_LANDSCAPE_LAYOUT) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mView = inflater.inflate(R.layout.view_action_menu_land, container, false);
        } else {
            mView = inflater.inflate(R.layout.view_action_menu, container, false);
        }

        // A click on the root view outside the list closes the menu.
        mView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });

        final ListView listView = (ListView) mView.findViewById(R.id.menuList);

        mAdapter = new ActionMenuAdapter(getActivity());
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(
                    final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id) {

                // Runs the item's listener, if it has one, with the clicked row view, and then
                // closes the menu in either case.
                final ActionMenuItem item = mAdapter.getItem(position);

                if (item.mListener != null) {
                    item.mListener.onClick(view);
                }

                dismiss();
            }
        });

        // Called last so the listener can use getControlBar and addItem, which need mView and
        // mAdapter to be set.
        if (getActivity() instanceof ActionMenuListener) {
            ((ActionMenuListener) getActivity()).onCreateActionMenu(this);
        }

        return mView;
    }

    public ControlBar getControlBar() {
        return (ControlBar) mView.findViewById(R.id.menuBar);
    }

    /**
     * The overloads without an icon pass 0 as the icon resource, which getView hands to
     * setImageResource.
     */
    public void addItem(
            final int label,
            final OnClickListener listener) {

        addItem(0, label, listener);
    }

    public void addItem(
            final String label,
            final OnClickListener listener) {

        addItem(0, label, listener);
    }

    public void addItem(
            final int icon,
            final int label,
            final OnClickListener listener) {

        addItem(icon, getString(label), listener);
    }

    public void addItem(
            final int icon,
            final String label,
            final OnClickListener listener) {

        mAdapter.add(new ActionMenuItem(icon, label, listener));
    }

    /**
     * Changes the label in place, but the list does not redraw until notifyDataSetChanged is
     * called. menuIndex is the adapter position, counted in the order the items were added.
     */
    public void updateItem(
            final int menuIndex,
            final String label) {

        final ActionMenuItem item = mAdapter.getItem(menuIndex);
        item.mText = label;
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Passes 0 as the row layout resource because getView inflates each row itself.
     */
    private static class ActionMenuAdapter extends ArrayAdapter<ActionMenuItem> {
        public ActionMenuAdapter(final Context context) {
            super(context, 0);
        }

        @Override
        public View getView(
                final int position,
                View view,
                final ViewGroup parent) {

            // Reuses a recycled row when one is given and inflates only new rows. The icon and
            // text are rebound every time, so a reused row never shows stale content.
            if(view == null) {
                final LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                view = layoutInflater.inflate(R.layout.view_menulist_item, parent, false);
            }

            final ActionMenuItem item = getItem(position);

            final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            iconView.setImageResource(item.mIcon);

            final TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(item.mText);

            return view;
        }
    }

    /**
     * The fields are mutable so updateItem can change mText after the item is already in the
     * adapter.
     */
    private static class ActionMenuItem {
        public ActionMenuItem(
                final int icon,
                final String text,
                final OnClickListener listener) {

            mIcon = icon;
            mText = text;
            mListener = listener;
        }

        public int mIcon;
        public String mText;
        public OnClickListener mListener;
    }

    /**
     * Argument key for the landscape flag set by show.
     */
    private static final String USE_LANDSCAPE_LAYOUT = "landscape";

    private View mView;
    private ActionMenuAdapter mAdapter;
}
