/*
 * Displays a road speed limit as whole-number text in a child TextView of this LinearLayout. The
 * child's ID comes from the required speedLimitTextView XML attribute, which initViews reads
 * during construction. The view itself is looked up in onFinishInflate, so the setters only work
 * once inflation has finished. One setSpeedLimit shows the stored number as it is. The other
 * converts between km/h and mph to match the requested display units and rounds to the nearest
 * integer.
 */
package com.melvera.SmartGPS.Widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.SmartGPS.R;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.Util.SpeedLimitLookup;

public class SpeedLimitWidget extends LinearLayout
{
    private int mLimitValueTextId;
    /**
     * Stays null until onFinishInflate runs, so calling either setSpeedLimit with a non-null limit
     * before then throws NullPointerException.
     */
    private TextView mLimitValueText;
    
    private void initViews(TypedArray listOfAttributes)
    {
        // 0 is the "not set" default. The widget cannot find its text view without this ID, so
        // construction fails instead.
        mLimitValueTextId = listOfAttributes.getResourceId(R.styleable.SpeedLimitWidget_speedLimitTextView, 0);
        
        if (mLimitValueTextId == 0)
        {
            throw new IllegalArgumentException("The speedLimitTextView attribute is required and must refer to a valid child.");
        }
    }
    
    /**
     * The three-argument LinearLayout constructor only exists from API level 11.
     */
    @TargetApi(11)
    public SpeedLimitWidget(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // defStyle is passed as the default style attribute, so values can come from the theme as
        // well as from attrs. The TypedArray is recycled once initViews has copied the ID out.
        TypedArray listOfAttributes = context.obtainStyledAttributes(attrs, R.styleable.SpeedLimitWidget, defStyle, 0);
        initViews(listOfAttributes);
        listOfAttributes.recycle();
    }

    public SpeedLimitWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray listOfAttributes = context.obtainStyledAttributes(attrs, R.styleable.SpeedLimitWidget);
        initViews(listOfAttributes);
        listOfAttributes.recycle();
    }
    
    public void setSpeedLimit(SpeedLimitLookup.SpeedLimit speedLimit)
    {
        // A null limit leaves whatever text was shown before.
        if (speedLimit != null)
        {
            mLimitValueText.setText(Integer.toString(speedLimit.mValue));
        }
    }
    
    /**
     * Shows the limit in the units shown on screen: km/h for metric, mph otherwise.
     */
    public void setSpeedLimit(SpeedLimitLookup.SpeedLimit speedLimit, Engine.Units formatToShowOnScreen)
    {
        if (speedLimit != null)
        {
            mLimitValueText.setText(Integer.toString(convertAndRound(speedLimit, formatToShowOnScreen)));
        }
    }

    private int convertAndRound(SpeedLimitLookup.SpeedLimit speedLimit, Engine.Units formatToShowOnScreen)
    {
        double convertedSpeed = (double)speedLimit.mValue;
        
        // Only the two cross-unit cases convert; a unit that already matches the display, or any
        // other pairing, keeps the raw value. For example, 50 km/h on a non-metric screen becomes
        // 50 × 0.621 = 31.05, shown as 31.
        if (speedLimit.mUnit == LocationProvider.SpeedUnit.SPEED_UNIT_KM_PER_HOUR  && formatToShowOnScreen != Engine.Units.UNITS_METRIC)
        {
            convertedSpeed *= 0.621;   
        }
        else if (speedLimit.mUnit == LocationProvider.SpeedUnit.SPEED_UNIT_MILES_PER_HOUR && formatToShowOnScreen == Engine.Units.UNITS_METRIC)
        {
            // For example, 30 mph on a metric screen becomes 30 × 1.609 = 48.27, shown as 48.
            convertedSpeed *= 1.609;
        }
        
        // Math.round rounds halves upward, so 31.5 is shown as 32.
        return (int)Math.round(convertedSpeed);
    }
    
    /**
     * Runs after the XML children have been added, which is the earliest point at which
     * findViewById can find the child named by mLimitValueTextId.
     */
    @Override
    protected void onFinishInflate()
    {
      // Find the text view
      mLimitValueText = (TextView)findViewById(mLimitValueTextId);
    }
    
}
