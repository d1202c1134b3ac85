/*
 * Derives the sizes of a two-column grid of squares from the screen size, a margin dimension and
 * the guidance-bar height. It also gives the height of a sliding drawer that holds a given number
 * of rows.
 */
package com.melvera.SmartGPS.Util;

import android.app.Activity;

import com.melvera.SmartGPS.R;

public class LayoutHelper {

    @SuppressWarnings ("deprecation")
    public static int getScreenWidth(final Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    @SuppressWarnings ("deprecation")
    public static int getScreenHeight(final Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    public static int getControlBarHeight(final Activity activity) {
        return activity.getResources().getDimensionPixelSize(R.dimen.navigation_guidancebar_height);
    }

    // MARGINS
    public static int getSquareMargin(Activity activity) {
        return activity.getResources().getDimensionPixelSize(R.dimen.square_margin);
    }

    // FOR RELATIVE STYLE WIDGET AND SLIDINGDRAWER CENTERING
    public static int getSquareWidth(Activity activity) {
        int width = getScreenWidth(activity);
        int margin = getSquareMargin(activity);

        // Two squares with three margins across the width: 720 wide with a 16 margin gives (720 -
        // 48) / 2 = 336.
        width = (width - margin * 3) / 2;
        return width;
    }

    // FOR SLIDINGDRAWER CENTRING
    public static int getSquareHeight(Activity activity) {
        int screenHeight = getScreenHeight(activity);
        int squareWidth = getSquareWidth(activity);
        int margin = getSquareMargin(activity);
        int controlBarHeight = getControlBarHeight(activity);

        int squareHeight = squareWidth;
        // If two rows plus three margins and the bar exceed two thirds of the height, the square
        // shrinks to fit, but never below 3/4 of its width: height 1280, bar 160 gives (853 - 48 -
        // 160) / 2 = 322.
        if (2 * squareHeight + 3 * margin + controlBarHeight > 2 * screenHeight / 3) {
            squareHeight = (2 * screenHeight / 3 - 3 * margin - controlBarHeight) / 2;
            if (squareHeight < (3 * squareWidth) / 4) {
                squareHeight = 3 * squareWidth / 4;
            }
        }

        return squareHeight;
    }

    public static int getSlidingDrawerSize(Activity activity, int numRows) {
        int margin = getSquareMargin(activity);
        int controlBarHeight = getControlBarHeight(activity);
        int squareHeight = getSquareHeight(activity);

        // Rows of squares plus the bar plus one margin above, below and between each row: 2 rows
        // of 322, bar 160 and margin 16 give 644 + 160 + 48 = 852.
        return numRows * squareHeight + controlBarHeight + (numRows + 1) * margin;
    }

}
