/*
 * Stand-in for the native engine (libEML): GuidanceInstruction. Instruction 0 sets off from the
 * route's start (proceed to road); each further one arrives at the end of a leg: a via point, or
 * the destination at the last. Its text is the name of the place the leg goes to.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.GuidanceInstruction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(GuidanceInstruction.class)
public class ShadowGuidanceInstruction
{
    private ShadowRouteResult mRoute;
    private long mIndex;

    /** Instruction index of the route, or null past its instructions. */
    static GuidanceInstruction create(ShadowRouteResult route, long index)
    {
        if (route == null || index < 0 || index >= route.getInstructionCount())
        {
            return null;
        }
        GuidanceInstruction instruction = ShadowEngine.create(GuidanceInstruction.class);
        ShadowGuidanceInstruction shadow = (ShadowGuidanceInstruction) Shadow.extract(instruction);
        shadow.mRoute = route;
        shadow.mIndex = index;
        return instruction;
    }

    private Location place()
    {
        return mRoute.getAllDestinations().get(mRoute.instructionLeg(mIndex));
    }

    @Implementation
    protected GuidanceInstruction.Type getType()
    {
        if (mIndex == 0)
        {
            return GuidanceInstruction.Type.TYPE_PROCEED_TO_ROAD;
        }
        return mRoute.instructionLeg(mIndex) == mRoute.getLastLeg() ? GuidanceInstruction.Type.TYPE_DESTINATION
                : GuidanceInstruction.Type.TYPE_WAYPOINT;
    }

    @Implementation
    protected GuidanceInstruction.Direction getDirection()
    {
        return GuidanceInstruction.Direction.DIRECTION_CENTER;
    }

    @Implementation
    protected String getInstructionString()
    {
        String name = place().getName();
        return name == null ? "" : name;
    }

    @Implementation
    protected GeographicCoord getLatLong()
    {
        return mIndex == 0 ? mRoute.legStart(mRoute.getFirst()) : place().getPosition();
    }

    @Implementation
    protected Location getDestination()
    {
        return mIndex == 0 ? null : place();
    }
}
