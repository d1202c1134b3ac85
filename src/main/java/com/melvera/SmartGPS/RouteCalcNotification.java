/*
 * Maps route calculation errors and warnings to string resource IDs and builds a message dialog
 * from a Bundle describing one of them. createDialog reads the notification type, then reads the
 * matching error or warning stored under ROUTE_CALC_INFO. It converts that value with
 * getErrorMessageStringID or getWarningMessageStringID. A resource ID of 0 means there is no
 * message, and createDialog then returns null instead of a dialog.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.melvera.SmartGPS.Util.SimpleDialog;
import com.quanotra.EML.Navigation.Routing;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class RouteCalcNotification
{
    public enum RouteCalcNotificationType
    {
        ERROR,
        WARNING
    }

    public enum RouteCalcNotificationSource
    {
        GlobalNavigation,
        ImpendingRoute;
    }

    /**
     * Bundle keys; the sender must store a RouteCalcNotificationType under the type key and, under
     * ROUTE_CALC_INFO, a Routing.CalcError for ERROR or a Routing.CalcWarning for WARNING,
     * otherwise the casts below fail.
     */
    public static final String ROUTE_CALC_NOTIFICATION_TYPE = "RouteCalcActivity.ExtraInfo.RouteCalcNotificationType";
    public static final String ROUTE_CALC_INFO = "RouteCalcActivity.ExtraInfo.RouteCalcInfo";
    public static final String ROUTE_CALC_NOTIFICATION_SOURCE = "RouteCalcActivity.ExtraInfo.NotificationSource";

    private RouteCalcNotification()
    {
        // Intentionally empty method
    }

    public static DialogFragment createDialog(Context context, Bundle routeCalcNotificationDetails)
    {
        int messageID = 0;
        final RouteCalcNotificationType routeNotificationType = (RouteCalcNotificationType) routeCalcNotificationDetails
            .getSerializable(ROUTE_CALC_NOTIFICATION_TYPE);

        // Switching on a null enum throws NullPointerException, so a bundle without a type entry
        // fails here.
        switch (routeNotificationType)
        {
            case ERROR:
            {
                final Routing.CalcError calcError = (Routing.CalcError) routeCalcNotificationDetails.getSerializable(ROUTE_CALC_INFO);
                // Passes true so a prohibited error shows the longer message text.
                messageID = getErrorMessageStringID(calcError, true);
                break;
            }

            case WARNING:
            {
                final Routing.CalcWarning calcWarning = (Routing.CalcWarning) routeCalcNotificationDetails
                    .getSerializable(ROUTE_CALC_INFO);
                messageID = getWarningMessageStringID(calcWarning);
                break;
            }

            default:
                messageID = R.string.ID_ROUTE_CALC_NOTIFICATION_ERROR;
                break;
        }

        // messageID is 0 for CALC_ERROR_NOT_SET and for warnings without a message, so callers
        // must handle a null result.
        return messageID != 0 ? SimpleDialog.newInstance(messageID) : null;
    }

    /**
     * CALC_ERROR_NOT_SET gives 0, CALC_ERROR_PROHIBITED gives the short or extended text depending
     * on the flag, and any other error gives the generic route calculation error message.
     */
    public static int getErrorMessageStringID(Routing.CalcError calcError, boolean useExtendedMessage)
    {
        int messageID = 0;
        switch (calcError)
        {
            case CALC_ERROR_NOT_SET:
                // null case - do nothing
                break;
            case CALC_ERROR_PROHIBITED:
                messageID = useExtendedMessage ? R.string.ID_CALC_ERROR_PROHIBITED_MESSAGE : R.string.ID_CALC_ERROR_PROHIBITED;
                break;
            default:
                messageID = R.string.ID_ROUTE_CALC_NOTIFICATION_ERROR;
                break;
        }
        return messageID;
    }

    public static int getWarningMessageStringID(Routing.CalcWarning warning)
    {
        int messageID = 0;
        // Some warnings share a message: both off-road intermediate destination warnings map to
        // the waypoint text, and both toll warnings map to the toll text. Unlisted warnings leave
        // 0, so createDialog shows no dialog.
        switch (warning)
        {
            case CALC_WARNING_RESTRICTED_INT_DEST:
                messageID = R.string.ID_CALC_WARNING_RESTRICTED_WAYPOINT;
                break;
            case CALC_WARNING_RESTRICTED_FINAL_DEST:
                messageID = R.string.ID_CALC_WARNING_RESTRICTED_DESTINATION;
                break;
            case CALC_WARNING_PEDESTRIAN_INT_DEST:
                messageID = R.string.ID_CALC_WARNING_PEDESTRIAN_WAYPOINT;
                break;
            case CALC_WARNING_PEDESTRIAN_FINAL_DEST:
                messageID = R.string.ID_CALC_WARNING_PEDESTRIAN_DESTINATION;
                break;
            case CALC_WARNING_OFF_ROAD_FINAL_DEST:
                messageID = R.string.ID_CALC_WARNING_OFF_ROAD_DESTINATION;
                break;
            case CALC_WARNING_SNAPPED_OFF_ROAD_INT_DESTS:
            case CALC_WARNING_OFF_ROAD_INT_DEST:
                messageID = R.string.ID_CALC_WARNING_OFF_ROAD_WAYPOINT;
                break;
            case CALC_WARNING_GUIDANCE_CONTAINS_U_TURN:
                messageID = R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_UTURN;
                break;
            case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL:
            case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL_UNAVOIDABLE:
                messageID = R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_TOLL;
                break;
            case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_FERRY:
                messageID = R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_FERRY;
                break;
            case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_UNSEALED:
                messageID = R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_UNSEALED;
                break;
            default:
                // null case - do nothing
                break;
        }
        return messageID;
    }
}
