/*
 * Fills the views of a square status layout from an AlertDataPoint. The base adapter supplies a
 * view for each mapped field, and bindView fills it. The icon comes from the resource provider,
 * while delay, distance and speed limit are formatted as text. Each row's id is the alert's event
 * id.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.SmartEco.R;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.Map;

public class AlertDataPointAdapter extends SquareStatusAdapter<AlertDataPoint, AlertDataPointAdapter.FieldName>{
	
	private final static String TAG = "AlertDataPointAdapter";
	
	public static enum FieldName{
		FIELD_ICON,
		FIELD_DELAY,
		FIELD_ALERT,
		FIELD_DISTANCEUNIT,
		FIELD_DISTANCEVALUE,
		FIELD_ICONTEXT,
	}
	
	final IResourceProvider mIconProvider;
	
	public AlertDataPointAdapter(Context context, IResourceProvider iconProvider,
			int layoutId, Map<FieldName, Integer> fieldMap,
			int settingsKey, int settingsDisabledValue,
			LocalDataPointManager.ListType type, EmptyViewResources emptyViewRes) {
		super(context, layoutId, fieldMap, settingsKey, settingsDisabledValue, type, emptyViewRes);
		mIconProvider = iconProvider; 
	}

	@Override
	protected void bindView(int position, View v, FieldName field, AlertDataPoint item) {
		// When either argument is missing, the call logs a warning and leaves the view as it was.
		if (v == null || item == null) {
			Logger.w(TAG, "Invalid bindView arguments - position:" + position + " view:" + v + " field" + field + " item:" + item);
			return;
		}
			
		switch (field) {
		case FIELD_ICON:
			((ImageView) v).setImageResource(mIconProvider.getAlertDrawableIconId(item));
			break;
		case FIELD_DELAY:
			int delaySecs = item.getDelayTime();
			// A zero delay shows a placeholder made of two dash strings joined by a colon, rather
			// than a time.
			if (delaySecs == 0) {
				Resources res = mContext.getResources();
				final StringBuilder emptyDelayTime = new StringBuilder(res.getString(R.string.ID_COMMON_EM_DASH));
					emptyDelayTime.append(":");
					emptyDelayTime.append(res.getString(R.string.ID_COMMON_EM_DOUBLE_DASH));
					((TextView) v).setText(emptyDelayTime);
			} else {
				// Delays under a minute show as one minute, so 45 seconds is displayed the same as
				// 60.
				if(delaySecs < 60) {
					((TextView) v).setText (TimeFormat.stringForDelayTime(60L));
				} else {
					((TextView) v).setText(TimeFormat.stringForDelayTime(delaySecs));
				}
			}
			break;
		case FIELD_ALERT:
			// Traffic points show the affected road, and every other point type shows the safety
			// alert description.
			if (item.getDataPointType() == LocalDataPointManager.PointType.TRAFFIC) {
				((TextView) v).setText(item.getAffectedRoad());
			} else {
				((TextView) v).setText(item.getSafetyAlertDescription());
			}
			break;
		// Zero or negative distances give empty unit and value text.
		case FIELD_DISTANCEUNIT:
				//show distance unit
				final String unit = item.getEventDistance() > 0 ? 
						UnitFormat.stringForDistanceUnit(item.getEventDistance()) : "";
				((TextView) v).setText(unit);
			break;
		case FIELD_DISTANCEVALUE:
				//show distance
				final String value = item.getEventDistance() > 0 ? 
						UnitFormat.stringForDistanceValue(item.getEventDistance()) : "";
				((TextView) v).setText(value);
			break;
		case FIELD_ICONTEXT:
			//show speedlimit
			((TextView) v).setText(item.getAssociatedSpeedLimit() == 0 ? "" : String.valueOf(item.getAssociatedSpeedLimit()));
			break;
		}
	}	
	
	@Override
	public long getItemId(int position) {
		// The id comes from the alert, not from the row position, so it stays with that alert when
		// the list is reordered.
		AlertDataPoint item = (AlertDataPoint) mList.getNonRetained(position);
		return item.getEventID();
	}	
}
