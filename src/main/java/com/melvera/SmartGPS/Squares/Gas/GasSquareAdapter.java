/*
 * Supplies gas-station rows to a list widget from a fixed in-memory list of five entries. Each
 * entry has a title, a price in cents and a distance. getView inflates the gas layout for every
 * call and fills the title, the price formatted as dollars, and a distance value and unit taken
 * from UnitFormat. getItem and getView check the position against the list size instead of
 * throwing.
 */
package com.melvera.SmartGPS.Squares.Gas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.ArrayList;

public class GasSquareAdapter extends BaseAdapter {

    private static class GasItem {
        String title;
        /**
         * Price in cents, so 289 is shown as $2.89.
         */
        int price;
        /**
         * Distance passed unchanged to UnitFormat, which picks the value text and the unit text
         * shown for it.
         */
        long distance;

        public GasItem(final String title, final int price, final long distance) {
            this.title = title;
            this.price = price;
            this.distance = distance;
        }
    }

    private static class GasTag {
        TextView title;
        TextView price;
        TextView distanceValue;
        TextView distanceUnits;
    }

    private final Context mContext;
    private final ArrayList<GasItem> mGasItems;

    public GasSquareAdapter(final Context context) {
        mContext = context;
        mGasItems = new ArrayList<GasItem>();
        // The list is filled in the constructor only, so getCount is always 5.
        mGasItems.add(new GasItem("ARCO", 289, 600));
        mGasItems.add(new GasItem("Smarty's", 299, 250));
        mGasItems.add(new GasItem("Costco", 299, 600));
        mGasItems.add(new GasItem("Bell's Gas", 299, 800));
        mGasItems.add(new GasItem("Shell", 305, 1250));
    }

    @Override
    public int getCount() {
        return mGasItems.size();
    }

    @Override
    public Object getItem(final int position) {
        // A position past the end returns null instead of throwing IndexOutOfBoundsException.
        if (position < mGasItems.size()) {
            return mGasItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call, and convertView is never reused.
        final View rval = inflater.inflate(R.layout.square_gas, parent, false);
        // For a position out of range, the inflated layout is returned with its default contents
        // and no tag.
        if (position < mGasItems.size()) {
            final GasTag tag = new GasTag();
            tag.title = (TextView) rval.findViewById(R.id.square_bottom_text);
            tag.price = (TextView) rval.findViewById(R.id.gas_square_price);
            tag.distanceValue = (TextView) rval.findViewById(R.id.distance_value);
            tag.distanceUnits = (TextView) rval.findViewById(R.id.distance_units);

            tag.title.setText(mGasItems.get(position).title);
            // Dividing by the double 100. gives the price as a fraction of a dollar. For example,
            // 299 becomes 2.99, and "%.2f" prints "2.99", shown as "$2.99".
            tag.price.setText("$" + String.format("%.2f", mGasItems.get(position).price / 100.));
            tag.distanceValue.setText(UnitFormat.stringForDistanceValue(mGasItems.get(position).distance));
            tag.distanceUnits.setText(UnitFormat.stringForDistanceUnit(mGasItems.get(position).distance));

            // The tag holds the looked-up TextViews on the view, but getView does not read it
            // back.
            rval.setTag(tag);
        }
        return rval;
    }

}
