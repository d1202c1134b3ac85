/*
 * Builds notifications that show a long text, keeping a NotificationCompat builder and a custom
 * RemoteViews layout in step through each setter. On Jelly Bean and newer, build uses the big-text
 * style with the stored text. On older versions it builds the standard notification, inflates its
 * content view to see whether the platform icon has a visible background, and swaps in the custom
 * layout. The custom icon's background is cleared when the platform icon has none.
 */
package com.melvera.SmartGPS.Util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.Util.Assert;

import java.util.Calendar;

public class CustomNotification {

    public static class LongMessageBuilder {
        private final Context mContext;
        private final NotificationCompat.Builder mBuilder;
        private final RemoteViews mCustomContentView;
        /**
         * Kept separately because the big-text style needs the text again at build time; it stays
         * "" until setContentText is called.
         */
        private CharSequence mExpandedText = "";

        public LongMessageBuilder(Context context) {
            Assert.assertNotNull(context);
            mContext = context;
            mBuilder = new NotificationCompat.Builder(context);
            mCustomContentView = new RemoteViews(context.getPackageName(), R.layout.notification_longdescription);
            // Defaults the timestamp to the current time in both the builder and the custom
            // layout; a later setWhen overrides both.
            setWhen(Calendar.getInstance().getTimeInMillis());
        }

        public LongMessageBuilder setContentIntent(PendingIntent pendingIntent) {
            mBuilder.setContentIntent(pendingIntent);
            return this;
        }

        public LongMessageBuilder setContentTitle(CharSequence content) {
            mBuilder.setContentTitle(content);
            mCustomContentView.setTextViewText(R.id.title, content);
            return this;
        }

        public LongMessageBuilder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            mExpandedText = text;
            mCustomContentView.setTextViewText(R.id.text, text);
            return this;
        }

        public LongMessageBuilder setWhen(long when) {
            mBuilder.setWhen(when);
            // Calls setTime on the layout's time view through RemoteViews, because the custom
            // layout is rendered outside this process.
            mCustomContentView.setLong(R.id.time, "setTime", when);
            return this;
        }

        public LongMessageBuilder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public LongMessageBuilder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            mCustomContentView.setImageViewResource(R.id.icon, icon);
            return this;
        }

        /**
         * Depth-first search for the ImageView with the platform icon id. It returns false when
         * that icon's background is missing, fully transparent or invisible, and returns true when
         * no icon is found at all.
         */
        private boolean checkViewgroupIconHasBackground(ViewGroup viewGroup) {
            final int count = viewGroup.getChildCount();
            boolean hasBackground = true;
            for (int i = 0; i < count; i++) {
                View v = viewGroup.getChildAt(i);
                boolean isIcon = v instanceof ImageView && v.getId() == android.R.id.icon;
                if (isIcon) {
                    ImageView imageView = (ImageView)v;
                    Drawable imageBackground = imageView.getBackground();
                    if (imageBackground == null || imageBackground.getOpacity() == PixelFormat.TRANSPARENT || !imageBackground.isVisible()) {
                        hasBackground = false;
                    }
                    // Stops scanning this level at the first icon, whatever its background.
                    break;

                } else if (hasBackground){
                    if (v instanceof ViewGroup) {
                        hasBackground = checkViewgroupIconHasBackground((ViewGroup) v);
                    }
                }
            }
            return hasBackground;
        }

        private void checkIconBackground(Notification nonCustomisedNotification) {
            ViewGroup view = new LinearLayout(mContext);
            // Inflates the platform's own content view into a throwaway LinearLayout so its view
            // tree can be inspected; the views are removed right after the check.
            ViewGroup nonCustomisedLayout = (ViewGroup)nonCustomisedNotification.contentView.apply(mContext, view);
            boolean hasBackground = checkViewgroupIconHasBackground(nonCustomisedLayout);
            view.removeAllViews();
            if (!hasBackground) {
                // Resource id 0 clears the custom icon's background so it matches a platform icon
                // that has none.
                mCustomContentView.setInt(R.id.icon, "setBackgroundResource", 0);
            }
        }

        public Notification build() {
            Notification notification;
            // Chooses the big-text style from Jelly Bean on; older versions get the custom layout
            // instead.
            boolean hasBigTextNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
            if (hasBigTextNotifications) {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mExpandedText));
                notification = mBuilder.build();
            } else {
                notification = mBuilder.build();
                // The check must run on the standard notification before its contentView is
                // replaced.
                checkIconBackground(notification);
                notification.contentView = mCustomContentView;
            }
            return notification;
        }
    }
}
