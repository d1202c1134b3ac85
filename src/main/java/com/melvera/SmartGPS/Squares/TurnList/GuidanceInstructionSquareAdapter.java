/*
 * Builds turn-list rows from the active route for a list widget. update copies the current
 * guidance state into a reused GuidanceInfo. It then turns each upcoming instruction into a
 * TurnListItemInfo that holds the time and distance of its own leg. getView shows one item's turn
 * icon, distance and name. Call update before reading the adapter, and destroy to release the
 * GuidanceInfo.
 */
package com.melvera.SmartGPS.Squares.TurnList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.SmartGPS.GuidanceUtility;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.TurnList.TurnListItemInfo;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.mutable.MutableLong;

import java.util.ArrayList;

public final class GuidanceInstructionSquareAdapter extends BaseAdapter {

    private final ActiveGuidanceManager mActiveGuidanceManager;
    private final Context mContext;
    private final ArrayList<TurnListItemInfo> mItems = new ArrayList<TurnListItemInfo>();
    /**
     * One GuidanceInfo is refilled on each update and freed only by destroy. Do not use it after
     * destroy.
     */
    private final ActiveGuidanceManager.GuidanceInfo mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();

    public GuidanceInstructionSquareAdapter(final ActiveGuidanceManager activeGuidanceManager, final Context context) {
        Assert.assertNotNull(activeGuidanceManager);
        Assert.assertNotNull(context);
        mActiveGuidanceManager = activeGuidanceManager;
        mContext = context;
    }

    public void destroy() {
        mGuidanceInfo.release();
    }

    public void update() {
        // Old items are cleared first, so an empty route leaves the adapter with no rows.
        mItems.clear();

        mActiveGuidanceManager.getGuidanceInfo(mGuidanceInfo);
        final long guidanceItemCount = mGuidanceInfo.getInstructionCount();
        if (guidanceItemCount != 0) {
            // Running totals of the cumulative time and distance at the previous instruction. They
            // start at 0, so the first item's leg is measured from the current position.
            long time = 0;
            long distance = 0;
            final MutableLong instructionTime = new MutableLong();
            final MutableLong instructionDist = new MutableLong();

            // The loop starts at the next instruction, so instructions already passed are not
            // listed.
            for (long i = mGuidanceInfo.getNextInstructionIx(); i < guidanceItemCount; i++) {
                if (0 == i) { // Skip the start instruction
                    continue;
                }
                final GuidanceInstruction instruction = mGuidanceInfo.getInstruction(i);
                if (instruction != null) {
                    try {
                        // This gives the cumulative time and distance to instruction i.
                        // Subtracting the previous totals gives the length of this leg. For
                        // example, cumulative distances of 300 and 1000 give items of 300 and 700.
                        // Negative distance differences are clamped to 0.
                        mGuidanceInfo.getTimeAndDistanceToInstruction(i, instructionTime, instructionDist);
                        mItems.add(new TurnListItemInfo(instruction, i, instructionTime.mValue - time, Math.max(
                                instructionDist.mValue - distance,
                                0), mContext));
                    } finally {
                        // Each instruction is released in finally, even if building its item
                        // throws.
                        instruction.release();
                    }
                    // The totals are advanced only for a non-null instruction, so a null one is
                    // skipped without shifting the next leg's base.
                    time = instructionTime.mValue;
                    distance = instructionDist.mValue;
                }
            }
        }

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(final int position) {
        // Items are never exposed through getItem, so callers always get null here.
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View rval = null;
        if (position >= 0 && position < getCount()) {
            // A recycled view is reused only when its id is the turn-list layout's id. Any other
            // view is replaced by a fresh inflation.
            if (convertView != null && convertView.getId() == R.id.square_turn_list) {
                rval = convertView;
            } else {
                final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rval = inflater.inflate(R.layout.square_turn_list, parent, false);
            }
            final ImageView turnIcon = (ImageView) rval.findViewById(R.id.turnlist_square_icon);
            final TextView distanceValue = (TextView) rval.findViewById(R.id.turnlist_square_distance_value);
            final TextView distanceUnit = (TextView) rval.findViewById(R.id.turnlist_square_distance_unit);
            final TextView instructionName = (TextView) rval.findViewById(R.id.square_bottom_text);
            final TurnListItemInfo item = mItems.get(position);
            turnIcon.setImageResource(GuidanceUtility.getInstructionTurnIcon(item.getType(), item.getDirection(),
                    GuidanceUtility.TurnIconGroup.LARGE));
            distanceValue.setText(GuidanceUtility.getDistanceText(item.getDistance()));
            distanceUnit.setText(GuidanceUtility.getDistanceUnit(item.getDistance()));
            instructionName.setText(item.getName());
        }
        // Positions outside 0 to getCount()-1 return null instead of a view.
        return rval;
    }

}
