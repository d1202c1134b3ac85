package launch;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import standin.server.ResourceServerStandIn;

/**
 * Not a test: the start. Creates the application from the manifest, starts the LAUNCHER activity and,
 * through ActivityManagerStandIn, each activity and service that the app starts, printing each screen
 * that shows, until a screen waits for the user.
 * Run: mvn -q test -Dtest=Launch   (its name matches none of surefire's default includes)
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		startServers();
		ActivityManagerStandIn manager = new ActivityManagerStandIn(Launch::print);
		manager.startLauncher();
		Activity top = manager.top();
		System.out.println("Waits for the user on: " + (top == null ? "(no activity: the app has closed)" : top.getClass().getName())
				+ (manager.dialog() != null ? ", in a dialog" : ""));
	}

	/**
	 * Starts the stand-in servers that the app needs, on this machine, and gives the device the free
	 * storage that a download checks for and the Android id that every device has.
	 */
	public static void startServers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4086");
		File bundles = new File("target/standin-server/bundles");
		ResourceServerStandIn.start(app, bundles);
		ResourceServerStandIn.makeBundle(app, bundles);
	}

	static void print(Activity a, Dialog dialog) {
		if (dialog == null) {
			System.out.println("== Screen: " + a.getClass().getName());
			dump(a.getWindow().getDecorView(), 1, a);
		} else {
			System.out.println("== Dialog on " + (a == null ? "no activity" : a.getClass().getName()));
			dump(dialog.getWindow().getDecorView(), 1, dialog.getContext());
		}
	}

	static void dump(View v, int depth, Context a) {
		if (v.getVisibility() == View.GONE) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(v.getClass().getName());
		if (v.getId() != View.NO_ID) {
			try {
				sb.append(" id=").append(a.getResources().getResourceEntryName(v.getId()));
			} catch (Exception e) {
				sb.append(" id=0x").append(Integer.toHexString(v.getId()));
			}
		}
		if (v instanceof TextView) {
			sb.append(" text=\"").append(((TextView) v).getText()).append('"');
		}
		sb.append(v.getVisibility() == View.VISIBLE ? "" : " (not visible)");
		System.out.println(sb);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), depth + 1, a);
			}
		}
	}
}
