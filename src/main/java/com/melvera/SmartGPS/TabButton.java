package com.melvera.SmartGPS;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A stylized button with a colored line at the bottom.
 *
 * The color of the line can change on a tab select, when
 * attaching a tab to a TabsView.
 */
public class TabButton extends Button {

    private final int mLineColor;
    private final int mLineColorSelected;
    /**
     * Both heights start in dp and are converted to pixels in the constructor.
     */
    private int mLineHeight = 2;
    private int mLineHeightSelected = 6;
    private final Paint mLinePaint = new Paint();

    public TabButton(Context context) {
        this(context, null);
    }

    public TabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLineColor = getResources().getColor(R.color.splitmap_tabs_line_color);
        mLineColorSelected = getResources().getColor(R.color.splitmap_tabs_line_selected_color);

        // Convert the line heights from dp to pixels for this device's density.
        mLineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLineHeight,
                context.getResources().getDisplayMetrics());

        mLineHeightSelected = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mLineHeightSelected,
                context.getResources().getDisplayMetrics());

    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Paint linePaint = mLinePaint;
        // Set the desired color for line painting.
        linePaint.setColor(isSelected() ? mLineColorSelected : mLineColor);
        final int lineHeight = isSelected() ? mLineHeightSelected : mLineHeight;
        // Draw only the line (the button background is handled by the view style).
        canvas.drawRect(0, getMeasuredHeight() - lineHeight,
                getMeasuredWidth(), getMeasuredHeight(), linePaint);
    }
}
