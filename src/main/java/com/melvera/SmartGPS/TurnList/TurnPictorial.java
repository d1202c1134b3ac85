/*
 * Static helpers that turn route data into display values: a destination's label, a turn
 * instruction's text, and the string resource for a manoeuvre type and direction. The private
 * constructor keeps the class from being instantiated.
 */
package com.melvera.SmartGPS.TurnList;

import android.content.res.Resources;

import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.ResourceProvider;
import com.melvera.SmartGPS.Util.AddressParser;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.GuidanceInstruction;

public class TurnPictorial {

    private  TurnPictorial(){
    }

    /**
     * Uses the parsed place name if it is non-empty, otherwise the address fields joined by
     * commas. It falls back to the invalid-destination string when both are empty or the location
     * is null.
     */
    public static String getDestinationName(Location destination, Resources res) {
        String dest_name = "";

        if (destination == null) {
            dest_name = res.getString(R.string.ID_MYROUTE_INVALID_DESTINATION);
        } else {
            AddressParser address = new AddressParser(destination);
            dest_name = address.getName();
            String dest_addr = address.getAllAddressInfo(false, true, ",");

            if (dest_name != null && dest_name.length() > 0) {
                //Do nothing
            } else {
                if (dest_addr != null && dest_addr.length() > 0) {
                    dest_name = dest_addr;
                } else {
                    dest_name = res.getString(R.string.ID_MYROUTE_INVALID_DESTINATION);
                }
            }
        }
        return dest_name;
    }

    /**
     * Gives the same text as the ResourceProvider call that TurnListItemInfo uses for row titles.
     */
    public static String getTurnInstructionString(GuidanceInstruction instruction, Resources res) {
        return ResourceProvider.getInstance().getTurnInstructionString(instruction);
    }

    /**
     * Returns a string resource id, not text. For types with left and right variants, only
     * DIRECTION_LEFT selects the left one; any other direction, including DIRECTION_CENTER,
     * selects the right one, so a centred roundabout gets the right-hand circle text.
     */
    public static int getManoeuvreDescription(GuidanceInstruction.Type maneouvre, GuidanceInstruction.Direction direction)
    {
        int result;

        switch(maneouvre)
        {
            // Straight ahead has a single text whatever the direction.
            case TYPE_STRAIGHT:
                result = R.string.ID_MYROUTE_TURN_TEXT_STRAIGHT;
                break;
            case TYPE_SLIGHT_TURN:
                result = (direction == GuidanceInstruction.Direction.DIRECTION_LEFT) ?
                        R.string.ID_MYROUTE_TURN_TEXT_VEERLEFT :
                        R.string.ID_MYROUTE_TURN_TEXT_VEERRIGHT;
                break;
            case TYPE_TURN:
                result = (direction == GuidanceInstruction.Direction.DIRECTION_LEFT) ?
                        R.string.ID_MYROUTE_TURN_TEXT_LEFTTURN :
                        R.string.ID_MYROUTE_TURN_TEXT_RIGHTTURN;
                break;
            case TYPE_HARD_TURN:
                result = (direction == GuidanceInstruction.Direction.DIRECTION_LEFT) ?
                        R.string.ID_MYROUTE_TURN_TEXT_HARDLEFT :
                        R.string.ID_MYROUTE_TURN_TEXT_HARDRIGHT;
                break;
            case TYPE_U_TURN:
                result = (direction == GuidanceInstruction.Direction.DIRECTION_LEFT) ?
                        R.string.ID_MYROUTE_TURN_TEXT_UTURNLEFT :
                        R.string.ID_MYROUTE_TURN_TEXT_UTURNRIGHT;
                break;
            case TYPE_MERGE:
                result = (direction == GuidanceInstruction.Direction.DIRECTION_LEFT) ?
                        R.string.ID_MYROUTE_TURN_TEXT_MERGELEFT :
                        R.string.ID_MYROUTE_TURN_TEXT_MERGERIGHT;
                break;
            case TYPE_EXIT:
                result = (direction == GuidanceInstruction.Direction.DIRECTION_LEFT) ?
                        R.string.ID_MYROUTE_TURN_TEXT_EXITLEFT :
                        R.string.ID_MYROUTE_TURN_TEXT_EXITRIGHT;
                break;
            case TYPE_ROUNDABOUT:
                result = (direction == GuidanceInstruction.Direction.DIRECTION_LEFT) ?
                        R.string.ID_MYROUTE_TURN_TEXT_CIRCLELEFT :
                        R.string.ID_MYROUTE_TURN_TEXT_CIRCLERIGHT;
                break;

            // Any type without a case here, such as a destination or a waypoint, maps to the
            // unknown text.
            default:
                result = R.string.ID_MYROUTE_TURN_TEXT_UNKNOWN;
                break;
        }

        return  result;
    }
}
