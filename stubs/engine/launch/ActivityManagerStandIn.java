package launch;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's activity manager, for Launch and the tests: it starts the activities and
 * services that the app starts, hands results back to the activity that asked for them, binds the
 * app's own services, and idles the main looper while the app's background threads work.
 * It does Android's part and no more.
 */
public final class ActivityManagerStandIn {
	/** Called for each activity that comes to the top and has settled, and for each dialog that shows. */
	public interface ScreenListener {
		void onScreen(Activity activity, Dialog dialog);

		/** Called for what the activity manager does, as its log tells it: "START ...", "STOP ...", results. */
		default void onEvent(String event) {
		}
	}

	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Entry caller;

		Entry(ActivityController<? extends Activity> controller, Entry caller) {
			this.controller = controller;
			this.caller = caller;
		}
	}

	private static ActivityManagerStandIn sInstance;

	private final Application mApp;
	private final List<Entry> mStack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
	private final Map<ServiceConnection, String> mBindings = new HashMap<>();
	private final ScreenListener mScreenListener;
	private Activity mShownTop;
	private Dialog mShownDialog;
	private int mStartId;

	public ActivityManagerStandIn(ScreenListener screenListener) {
		mApp = RuntimeEnvironment.getApplication();
		mScreenListener = screenListener;
		sInstance = this;
	}

	/** Starts the LAUNCHER activity, as the home screen would. */
	public Activity startLauncher() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
		List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(mApp, found.get(0).activityInfo.name);
		return startActivity(main);
	}

	/** Starts an activity on top of the current one, as the app or the user would. */
	public Activity startActivity(Intent intent) throws ClassNotFoundException {
		push(intent, null);
		settle();
		return top();
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <S extends Service> S service(Class<S> cls) {
		ServiceController<? extends Service> c = mServices.get(cls.getName());
		return c == null ? null : (S) c.get();
	}

	/** Presses back on the top activity and settles. */
	public void back() {
		top().onBackPressed();
		settle();
	}

	/**
	 * Runs until nothing more happens: the main looper is idle, no start or stop is pending, and the
	 * app's background threads have posted nothing for a while.
	 */
	public void settle() {
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 60000;
		while (System.currentTimeMillis() < deadline) {
			boolean busy = step();
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 1500) {
				break;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		Activity top = top();
		if (top != null && top != mShownTop) {
			mShownTop = top;
			if (mScreenListener != null) {
				mScreenListener.onScreen(top, null);
			}
		}
		Dialog dialog = dialog();
		if (dialog != null && dialog != mShownDialog) {
			mShownDialog = dialog;
			if (mScreenListener != null) {
				mScreenListener.onScreen(top, dialog);
			}
		}
	}

	/** The dialog that shows now, if any. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private boolean step() {
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || threadsWorking();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication app = shadowOf(mApp);
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			startService(intent);
			busy = true;
		}
		while ((intent = app.getNextStoppedService()) != null) {
			stopService(intent.getComponent().getClassName());
			busy = true;
		}
		Entry caller = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		for (ShadowActivity.IntentForResult started : startedActivities()) {
			try {
				push(started.intent, started.requestCode < 0 ? null : caller);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			busy = true;
		}
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Entry entry = mStack.get(i);
			if (entry.controller.get().isFinishing()) {
				finish(entry);
				busy = true;
			}
		}
		return busy;
	}

	/**
	 * Whether another thread is running Java code now (a thread that waits, sleeps or sits in a
	 * native call, such as a server's accept, is not): a busy machine can keep the engine's
	 * threads from posting for longer than settle's quiet time.
	 */
	private static boolean threadsWorking() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = e.getValue();
			if (e.getKey() != Thread.currentThread() && e.getKey().getState() == Thread.State.RUNNABLE
					&& stack.length > 0 && !stack[0].isNativeMethod()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The activities started since the last step, oldest first. Robolectric logs each start twice,
	 * with and without its request code, and hands both logs back newest first: this empties both.
	 */
	private List<ShadowActivity.IntentForResult> startedActivities() {
		ShadowApplication app = shadowOf(mApp);
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult next;
		while ((next = app.getNextStartedActivityForResult()) != null) {
			app.getNextStartedActivity();
			started.add(0, next);
		}
		return started;
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent, Entry caller) throws ClassNotFoundException {
		ComponentName component = intent.resolveActivity(mApp.getPackageManager());
		if (component == null) {
			// Outside this app (dialler, browser, store): nothing here answers.
			System.out.println("(started outside the app: " + intent + ")");
			return;
		}
		event("START " + component.getClassName() + (intent.getAction() == null ? "" : " " + intent.getAction())
				+ (intent.getData() == null ? "" : " " + intent.getData()));
		if (reuse(intent, component)) {
			return;
		}
		if (!mStack.isEmpty() && top().isResumed()) {
			// Android pauses the resumed activity, finishing or not, before the new one starts.
			mStack.get(mStack.size() - 1).controller.pause();
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
		intent.setComponent(component);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		mStack.add(new Entry(controller, caller));
		// Android neither starts nor resumes and shows an activity that has finished in the step before.
		if (!controller.create().get().isFinishing()) {
			controller.start().postCreate(null);
		}
		if (!controller.get().isFinishing()) {
			controller.resume().visible().topActivityResumed(true);
		}
	}

	/**
	 * Android's launch modes: FLAG_ACTIVITY_CLEAR_TOP finishes the activities above the newest running
	 * instance of the class; a singleTop instance (launchMode or FLAG_ACTIVITY_SINGLE_TOP) that is
	 * then on top gets the intent in onNewIntent, any other instance that CLEAR_TOP reaches finishes
	 * too and a new one starts. Returns true when an existing instance took the intent.
	 */
	private boolean reuse(Intent intent, ComponentName component) {
		int at = mStack.size() - 1;
		while (at >= 0 && (mStack.get(at).controller.get().isFinishing()
				|| !mStack.get(at).controller.get().getClass().getName().equals(component.getClassName()))) {
			at--;
		}
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		if (at < 0 || (!clearTop && at != mStack.size() - 1)) {
			return false;
		}
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		try {
			singleTop |= mApp.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		for (int i = mStack.size() - 1; i > at; i--) {
			mStack.get(i).controller.get().finish();
		}
		ActivityController<? extends Activity> existing = mStack.get(at).controller;
		if (!singleTop) {
			if (clearTop) {
				existing.get().finish();
			}
			return false;
		}
		if (at == mStack.size() - 1) {
			existing.pause().newIntent(intent).resume();
		} else {
			// Resumed once the activities above it have finished.
			existing.newIntent(intent);
		}
		return true;
	}

	private void finish(Entry entry) {
		Activity finished = entry.controller.get();
		boolean wasTop = entry == mStack.get(mStack.size() - 1);
		mStack.remove(entry);
		if (finished.isResumed()) {
			entry.controller.pause();
		}
		Entry caller = entry.caller;
		ShadowActivity shadowFinished = shadowOf(finished);
		event("FINISHED " + finished.getClass().getName() + (shadowFinished.getResultCode() == Activity.RESULT_OK ? ": RESULT_OK"
				: shadowFinished.getResultCode() == Activity.RESULT_CANCELED ? ": RESULT_CANCELED" : ": " + shadowFinished.getResultCode()));
		if (caller != null && mStack.contains(caller)) {
			shadowOf(caller.controller.get()).receiveResult(finished.getIntent(), shadowFinished.getResultCode(),
					shadowFinished.getResultIntent());
		}
		if (wasTop && !mStack.isEmpty()) {
			Activity next = top();
			if (!next.isFinishing()) {
				mStack.get(mStack.size() - 1).controller.resume();
			}
		}
		// As Android does, the finished activity stops once the next one has resumed.
		entry.controller.stop().destroy();
	}

	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (!mServices.containsKey(name)) {
			event("START SERVICE " + name);
		}
		serviceFor(name, intent).withIntent(intent).startCommand(0, ++mStartId);
	}

	/** The app's service of that class, created with the intent if it does not run yet. */
	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> serviceFor(String name, Intent intent) {
		ServiceController<? extends Service> controller = mServices.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			mServices.put(name, controller);
		}
		return controller;
	}

	private void stopService(String name) {
		ServiceController<? extends Service> controller = mServices.remove(name);
		if (controller != null) {
			event("STOP SERVICE " + name);
			controller.destroy();
		}
	}

	private void event(String event) {
		if (mScreenListener != null) {
			mScreenListener.onEvent(event);
		}
	}

	/** Binds as Android does: the answer at once, the service's creation and the connection later, on the main thread. */
	private boolean bind(Intent intent, ServiceConnection connection) {
		ComponentName component = intent.getComponent();
		ResolveInfo resolved = component == null ? mApp.getPackageManager().resolveService(intent, 0) : null;
		if (resolved != null) {
			component = new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
		}
		if (component == null) {
			return false;
		}
		final ComponentName connected = component;
		new android.os.Handler(Looper.getMainLooper()).post(() -> {
			String name = connected.getClassName();
			Service service = serviceFor(name, intent).get();
			mBindings.put(connection, name);
			connection.onServiceConnected(connected, service.onBind(intent));
		});
		return true;
	}

	private void unbind(ServiceConnection connection) {
		String name = mBindings.remove(connection);
		if (name != null && !mBindings.containsValue(name)) {
			ServiceController<? extends Service> controller = mServices.get(name);
			if (controller != null) {
				controller.get().onUnbind(new Intent().setClassName(mApp, name));
			}
		}
	}

	/** The stand-in of the application that runs now, if there is one. */
	private static ActivityManagerStandIn current() {
		return sInstance != null && sInstance.mApp == RuntimeEnvironment.getApplication() ? sInstance : null;
	}

	/**
	 * Android checks service intents by the app's target SDK: before 21 (Lollipop) an implicit intent
	 * only logs a warning, as this app's target (19) expects; Robolectric refuses it for every target.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class TargetServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(intent);
			}
		}
	}

	/** Routes bindService to the app's own services, as the activity manager does. */
	@Implements(value = android.app.Instrumentation.class, isInAndroidSdk = false)
	public static class BindingInstrumentation extends ShadowInstrumentation {
		@Override
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			return current() != null ? current().bind(intent, connection) : super.bindService(intent, connection, flags);
		}

		@Override
		@Implementation
		protected void unbindService(ServiceConnection connection) {
			if (current() != null) {
				current().unbind(connection);
			} else {
				super.unbindService(connection);
			}
		}
	}
}
