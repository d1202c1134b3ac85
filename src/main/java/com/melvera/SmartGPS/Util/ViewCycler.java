/*
 * Runs as a started service that, on a background thread, steps through each language in the
 * supported-languages array and, for each, launches the package's declared activities and saves a
 * PNG of each one's window to external storage. Launched activities report themselves through
 * setActivity, which fills a static weak reference. The cycler clears that reference before each
 * launch and then polls until it is set again. Screenshots are drawn onto a bitmap on the UI
 * thread while the cycler thread waits on a semaphore. When all languages are done, it opens
 * ViewCyclerFinishedActivity.
 */
package com.melvera.SmartGPS.Util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvera.SmartGPS.DistributedRoute.DistributedRouteActivity;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.ResourceDownload.BundleProvider;
import com.quanotra.SmartEco.Util.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class ViewCycler extends Service {
	private static final String TAG = "ViewCycler";
    public static final String VIEW_CYCLER_KEY = "com.melvera.SmartGPS.Util.ViewCycler";

	/**
	 * Set by setActivity and reset to null by launchActivityAndWait before each launch. It is a
	 * weak reference, so holding it does not keep a finished activity from being collected.
	 */
	private static WeakReference<Activity> mShownActivity = null;
	private static final Exception ScreenShotFailed = null;

	/**
	 * Records the outcome of the last screencap attempt: AVAILABLE when it completed, UNAVAILABLE
	 * when any exception was thrown.
	 */
	private enum HasRoot {NOT_CHECKED, AVAILABLE, UNAVAILABLE};
	private static HasRoot mHasRoot = HasRoot.NOT_CHECKED;
	/**
	 * Guards start so that repeated calls in one process start the service once; nothing in this
	 * class resets it.
	 */
	private static boolean mStarted = false;

	public static void start(Context context) {
		if (!mStarted) {
			mStarted = true;
			Logger.d(TAG, "Starting ViewCycler...");
			context.startService(new Intent(context, ViewCycler.class));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public void onCreate() {
        super.onCreate();

        Logger.d(TAG, "ViewCycler starting up!");
        // Cycling sleeps and waits for seconds at a time, so it runs on its own thread rather than
        // the service's main thread.
        Thread thread = new Thread("ViewCycler") {
            public void run() {
                startCycling();
            }
        };
        thread.start();
    }

    /**
     * Only the first activity to call after the reference was cleared is kept; later calls are
     * ignored until launchActivityAndWait sets it back to null.
     */
    public static void setActivity(Activity activity) {
		if (mShownActivity == null) {
			mShownActivity = new WeakReference<Activity>(activity);
		}
	}

	/**
	 * Returns null when no activity has registered since the last reset, or when the registered
	 * one has already been collected.
	 */
	private static View getCurrentView() {
		if (mShownActivity != null && mShownActivity.get() != null) {
			Activity activity = mShownActivity.get();
			return activity.getWindow().getDecorView().getRootView();
		}

		return null;
	}

	/**
	 * Resolves the theme's windowBackground attribute to a drawable, so the screenshot gets the
	 * same backdrop the window paints behind its views.
	 */
	private static Drawable getCurrentBackground() {
		Activity activity = mShownActivity.get();
		if (activity != null) {
	        int[] attrs = new int[] { android.R.attr.windowBackground };
	        TypedArray array = activity.getTheme().obtainStyledAttributes(attrs);
	        int resource = array.getResourceId(0, 0);
	        return activity.getResources().getDrawable(resource);
		}

		return null;
	}

	/**
	 * An interruption is swallowed, so the wait may end early but never throws.
	 */
	private static void sleep(long seconds) {
		try {
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Keeps the first two characters of each entry as the language code; for example, an entry
	 * "de_DE" gives "de". Every entry must have at least two characters, or substring throws.
	 */
	private String[] getLanguageList() {
		String[] idSupportedLanguages = getResources().getStringArray(R.array.ID_SUPPORTED_LANGUAGES);
		String[] languages = new String[idSupportedLanguages.length];

		for (int idx = 0; idx < idSupportedLanguages.length; ++idx) {
			languages[idx] = idSupportedLanguages[idx].substring(0, 2);
		}

		return languages;
	}

	private void changeLocale(String language) {
		// Set locale since all config files are called for language
		Locale locale = new Locale(language);
		// Changes both the process-wide default locale and this service's resource configuration;
		// the new Configuration carries only the locale.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/**
	 * Returns null when the package lookup fails; otherwise returns the activities declared in the
	 * manifest.
	 */
	private ActivityInfo[] listActivities() {
		Logger.d(TAG, "Retrieving activity list...");
		ActivityInfo[] activities = null;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			activities = packageInfo.activities;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.d(TAG, "Could not retrieve package info");
			e.printStackTrace();
		}
		return activities;
	}

    private void startCycling() {
		sleep(1);

    	// List of possible languages
		String[] languages = getLanguageList();
	
		// Languages form the outer loop, so each pass produces a full set of screenshots in that
		// language's own directory.
		for (String language : languages) {
			Logger.d(TAG, "Changing language to " + language);
			changeLocale(language);

			// List of Application Activities
			ActivityInfo[] activities = listActivities();

			for (ActivityInfo activity : activities) {
				launchActivityAndWait(activity, language);
			}
		}

		// We are all done
		Logger.d(TAG, "Finished.");
		Intent dialogIntent = new Intent(getBaseContext(), ViewCyclerFinishedActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an activity.
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(dialogIntent);
    }

    /**
     * Captures through the view's drawing cache with a black cache background. The old cache is
     * destroyed first whenever a background colour had already been set, so the rebuilt cache
     * picks up the change.
     */
    private Bitmap takeScreenshotCache()
	{
		Bitmap bitmap = null;

		View currentView = getCurrentView();
		if (currentView != null) {
			currentView.setWillNotCacheDrawing(false);
			currentView.setDrawingCacheEnabled(true);
			int previousColor = currentView.getDrawingCacheBackgroundColor();
			currentView.setDrawingCacheBackgroundColor(Color.BLACK);
			if (previousColor != 0) {
			    currentView.destroyDrawingCache();
			}
			currentView.buildDrawingCache();
			bitmap = currentView.getDrawingCache();
		}

		return bitmap;
	}

    /**
     * Paints the window background, or opaque black when there is none, into a bitmap sized to the
     * view, then has the UI thread draw the view on top. The view needs a nonzero width and
     * height, since createBitmap rejects zero.
     */
    private Bitmap takeScreenshotDraw(ActivityInfo ActivityInfo, final View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
				view.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final Drawable background = getCurrentBackground();

		if (background != null) {
			background.setBounds(0, 0, view.getWidth(), view.getHeight());
			background.draw(canvas);
		}
		else {
			// Call draw to paint background
			canvas.drawARGB(0xff, 0x00, 0x00, 0x00);
		}

		final Activity currentActivity = mShownActivity.get();
		// Starts with zero permits, so acquire below blocks until the UI-thread runnable has
		// finished drawing and released.
		final Semaphore complete = new Semaphore(0);
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.draw(canvas);
				complete.release();
			}
		});

		// Retries acquire after an interruption, so the bitmap is only returned once drawing has
		// completed.
		while (true) {
			try {
				complete.acquire();
				return bitmap;
			} catch (InterruptedException e) {
			}
		}
	}

    private boolean takeScreenshotScreencap(File file)
    {
    	try {
    		// Runs screencap under su to write the file. It then runs screencap again without su
    		// and copies its PNG output byte by byte over the same file.
    		String cmd = "/system/bin/screencap -p " + file.getAbsolutePath() + "\n";
        	Process process = Runtime.getRuntime().exec("su", null, null);

            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd);
            os.writeBytes("exit\n");
            os.flush();
            os.close();

            process.waitFor();
            process = Runtime.getRuntime().exec("/system/bin/screencap -p");
            InputStream in = process.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			int read;
			while ((read = in.read()) != -1)
			{
				out.write(read);
			}
			out.close();
			in.close();
			mHasRoot = HasRoot.AVAILABLE;
    	}
    	catch (Exception e) {
    		mHasRoot = HasRoot.UNAVAILABLE;
    		e.printStackTrace();
    		return false;
    	}
    	Logger.d(TAG, file.getAbsolutePath() + " captured using screencap");
    	return true;
    }

	/**
	 * File path is <external storage>/viewcycler/<language>/<name>.png. The package prefix and its
	 * dot are cut off, e.g. com.melvera.SmartGPS.Util.Foo becomes Util.Foo.png. This assumes
	 * the class name starts with the package name.
	 */
	private void takeScreenshot(String language, ActivityInfo activity, View view)
			throws Exception {
		final String extStorage = Environment.getExternalStorageDirectory().toString();
		File scshotDir = new File(extStorage + "/viewcycler/" + language);
		if (!scshotDir.exists()) {
			scshotDir.mkdirs();
		}
	
		// Filename of Screeshot
		String activityName = activity.name.substring(activity.packageName.length() + 1);
		File scshotFile = new File(scshotDir, activityName + ".png");
	
		Bitmap bitmap = null;
		bitmap = takeScreenshotDraw(activity, view);
		
		if (bitmap != null) {
			FileOutputStream out =  new FileOutputStream(scshotFile);
			// PNG is lossless, so the quality value 90 has no effect here.
			boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			Logger.d(TAG, (success ? "wrote " : "Failed to write ") + activityName +
					" to " + scshotDir.getAbsolutePath());
			out.close();
		}
		else {
			Logger.e(TAG, "Unable to grab screen for " + activityName + "!");
			throw ScreenShotFailed;
		}
	}

	// launch activity, wait until it is shown, then take screenshot
	private void launchActivityAndWait(ActivityInfo activity, String language) {

		// Entries without a name are skipped, as are the dialog helper and the finished screen, so
		// neither of those is launched or captured.
		if (activity.name == null ||
			activity.name.endsWith(".Util.DialogActivity") ||
			activity.name.endsWith(".Util.ViewCyclerFinishedActivity")) {
			return;
		}

		try {
			Logger.d(TAG, "Attempting to load class " + activity.name);
			Class<?> activityClass = Class.forName(activity.name);
			Logger.d(TAG, "Starting activity " + activity.name);

			// Start the activity
			Intent dialogIntent = new Intent(getBaseContext(), activityClass);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			final double TEST_LATITUDE = 41.701944;
			final double TEST_LONGITUDE = -86.1826;

			dialogIntent.setAction(android.content.Intent.ACTION_VIEW);
			// A single intent shape is used for every activity. The fixed test coordinates go into
			// a navigation URI with ll and title query parameters, for screens that read a
			// destination from ACTION_VIEW data.
			Uri destinationLocation = Uri.parse("google.navigation://viewcycler").buildUpon()
					.appendQueryParameter("ll", TEST_LATITUDE + "," + TEST_LONGITUDE)
					.appendQueryParameter("title", "View Cycler").build();
			dialogIntent.setData(destinationLocation);

			// Extras for several different target screens are all attached to the same intent; an
			// activity that does not read a key is unaffected by it.
			dialogIntent.putExtra("BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER", BundleProvider.DownloadType.MAPS);
			dialogIntent.putExtra("BundleDownloadActivity.INTENT_EXTRA_TITLE_ID", R.string.ID_STARTUP_MISSING_TITLE);

			dialogIntent.putExtra("com.melvera.SmartGPS.ProductListActivity.Header", R.string.ID_SUBSCRIPTION_NAVIGATION_SCREEN);

			dialogIntent.putExtra("DistributedRouteActivity.TypeOfDialogToStart",
					DistributedRouteActivity.DialogToStart.ON_RESUME_DIALOG);

			// Mark for Activity that starting is a ViewCycler session
			dialogIntent.putExtra(VIEW_CYCLER_KEY, true);

			// Mark currently shown Activity as null
			mShownActivity = null;
			getApplication().startActivity(dialogIntent);

			// Make sure we don't wait forever
			int count = 0;
			// Polls once a second until the launched activity registers itself through
			// setActivity. It gives up after 15 tries, leaving mShownActivity null.
			while (mShownActivity == null && count < 15) {
				Logger.d(TAG, "Waiting for activity " + activity.name + " to start...");
				sleep(1);
				count++;
			}

			// Hide keyboard if it is still being displayed
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentView().getWindowToken(), 0);

			// Allow time for activity to finish initialization and refreshing UI components
			sleep(5);

			// Get the root view of the activity that is shown
			View currentView = getCurrentView();
			Activity shownActivity = mShownActivity.get();
			
			Logger.d(TAG, "View to draw " + shownActivity.getClass().getSimpleName() + " from " + activity.name);
			// Zero-size views are rejected because takeScreenshotDraw creates a bitmap of exactly
			// the view's width and height.
			if (currentView != null && currentView.getWidth() != 0 && currentView.getHeight() != 0) {
				takeScreenshot(language, activity, currentView);
			}
			else {
				throw ScreenShotFailed;
			}
		}
		catch (Exception e) {
			// A failure for one activity is only logged, and the loop moves on to the next
			// activity and language.
			Logger.e(TAG, "Unable to ScreenShot class " + activity.name, e);
		}
	}
}
