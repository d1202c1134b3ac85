/*
 * Holds the display data for one turn-list row, copied out of a guidance instruction so the
 * instruction can be released right after construction. Destinations and waypoints take their
 * position from the instruction's destination location, which is released here, and are never
 * avoidable; other turns use the instruction's own coordinate and avoidability. The text-only
 * constructor builds a placeholder row that keeps the defaults: null position, index -1, distance
 * 0, destination type and centre direction.
 */
package com.melvera.SmartGPS.TurnList;

import android.content.Context;

import com.melvera.SmartGPS.ResourceProvider;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.GuidanceInstruction;

public class TurnListItemInfo {

    private GeographicCoord mPosition = null;

    private GuidanceInstruction.Type mManeuverType = GuidanceInstruction.Type.TYPE_DESTINATION;
    private GuidanceInstruction.Direction mDirection = GuidanceInstruction.Direction.DIRECTION_CENTER;

    private String mName = null;
    private long mDistance = 0;
    private long mInstructionIndex = -1;
    private boolean mIsAvoidable = false;

    public TurnListItemInfo(GuidanceInstruction instruction, long manoeuverIndex, long time_delta, long distance_delta, Context context) {
        mManeuverType = instruction.getType();
        // The distance since the previous row, not the total distance from the current position.
        mDistance = distance_delta;
        mDirection = instruction.getDirection();
        mInstructionIndex = manoeuverIndex;
        mName = ResourceProvider.getInstance().getTurnInstructionString(instruction);
        if(mManeuverType == GuidanceInstruction.Type.TYPE_DESTINATION || mManeuverType == GuidanceInstruction.Type.TYPE_WAYPOINT){
            mIsAvoidable = false;
            Location l = instruction.getDestination();
            try{
                 mPosition = l.getPosition();
            }finally{
                l.release();
            }
        }else{
            mPosition = instruction.getLatLong();
            mIsAvoidable = instruction.isAvoidable();
        }
    }

    public TurnListItemInfo(String instructionString, Context context)
    {
        mName = instructionString;
    }

    public String getName() { return mName; }
    public GeographicCoord getPosition() { return mPosition; }
    public long getDistance() { return mDistance; }
    public GuidanceInstruction.Type getType() { return mManeuverType; }
    public long getInstructionIndex(){ return mInstructionIndex; }
    public GuidanceInstruction.Direction getDirection(){ return mDirection;}
    public boolean isAvoidable(){ return mIsAvoidable;}
}
