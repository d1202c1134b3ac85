/*
 * Runs the main map screen. It binds the map fragment, a sliding drawer and a control bar whose
 * buttons open search, saved places or settings. The activity holds one engine reference from
 * onCreate, or from onEngineReady if that first attempt fails, and releases it in onDestroy. Once
 * the engine is ready, it forwards parseable navigation intents to PlaceInfoActivity and, on the
 * first engine-ready resume, shows a GPS prompt followed by a one-time registration prompt; both
 * once-only flags survive recreation through the saved state. A guidance listener is registered
 * from onResume to onPause and reopens the default activity whenever the active route changes.
 */
package com.melvera.SmartGPS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;
import com.melvera.SmartGPS.PlaceInfo.GoogleNavigationIntentParser;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.Search.SearchActivity;
import com.melvera.SmartGPS.Settings.SettingsActivity;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.SlidingDrawer;
import com.melvera.SmartGPS.Widget.SpeedLimitWidget;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.Util.Assert;

import java.util.ArrayList;

public class MainActivity extends BaseMapWithSquaresActivity
{
	/**
	 * When a new intent carries this action, onNewIntent sets the application's exiting flag and
	 * finishes the activity.
	 */
	public static final String ACTION_FINISH = "com.melvera.SmartGPS.MainActivity.Finish";
	
	private static final String SAVED_INSTANCE_STATE_KEY_LAUNCH_DIALOGS_SHOWN = "SAVED_INSTANCE_STATE_KEY_LAUNCH_DIALOGS_SHOWN";
	private static final String SAVED_INSTANCE_STATE_KEY_LAUNCH_INTENT_HANDLED = "SAVED_INSTANCE_STATE_KEY_LAUNCH_INTENT_HANDLED";

	/**
	 * True only while this activity holds an engine reference, so onDestroy never decrements a
	 * count it did not increment.
	 */
	private boolean mEngineReferenceCountIncremented = false;
	private boolean mLaunchDialogsShown;
	private boolean mLaunchIntentHandled;

	private ActiveGuidanceListener mActiveGuidanceListener;
	private ControlBar mControlBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getMainApp().setExitingFlag(false);

		// The increment can fail here; onEngineReady retries it and asserts that the retry
		// succeeds.
		mEngineReferenceCountIncremented = getMainApp().incrementEngineReferenceCount();

		setContentView(R.layout.activity_main);
		setMapFragment((MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment));

		final SlidingDrawer slidingDrawer = (SlidingDrawer)findViewById(R.id.slidingDrawer);
		// The map gets this listener only while the drawer is not closed. Its first click detaches
		// it and animates the drawer shut unless it is already fully closed.
		final View.OnClickListener slidingDrawerClosingListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getMapFragment().setOnClickListener(null);
				if(!slidingDrawer.isFullyClosed())
				{
					slidingDrawer.animateCloseDrawer();
				}
			}
		};
		getMapFragment().setOnClickListener(slidingDrawerClosingListener);
		
		slidingDrawer.setOnDrawerSizeChangedListener(new SlidingDrawer.OnDrawerSizeChangedListener()
		{
			@Override
			public void onDrawerSizeChanged(int state, boolean inState, int size)
			{
				// Only settled states (inState) swap the map's click listener: any state other
				// than closed attaches the closing listener, and closed removes it.
				if(inState)
				{
					if(state != SlidingDrawer.STATE_DRAWER_CLOSED)
					{
						getMapFragment().setOnClickListener(slidingDrawerClosingListener);
					}
					else
					{
						getMapFragment().setOnClickListener(null);
					}
				}

				// In landscape, a settled drawer pads the map's left edge by the drawer size, so a
				// drawer settled at 300 pixels gives left padding 300. In portrait the padding is
				// always reset to zero.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					if(inState)
					{
						getMapFragment().setMapPaddings(size,0,0,0);
					}
				}
				else
				{
					getMapFragment().setMapPaddings(0,0,0,0);
				}
			}
		});
		
		mControlBar = (ControlBar)findViewById(R.id.handle);
		mControlBar.addFakeTextInput(ControlBar.Alignment.LEFT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FlowHandler.startDestinationFlow(MainActivity.this, new Intent(MainActivity.this, SearchActivity.class), new Intent(MainActivity.this, PlaceInfoActivity.class), PlaceInfoActivity.class.getCanonicalName());
			}
		});
		
		// In landscape the saved-places button sits in the centre; in portrait it sits on the
		// right beside settings.
		final ControlBar.Alignment myPlacesAlignment = ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? (ControlBar.Alignment.CENTRE) : (ControlBar.Alignment.RIGHT));
		
		mControlBar.addAction(R.drawable.adp_controlbar_myplaces_bton, myPlacesAlignment, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FlowHandler.startDestinationFlow(MainActivity.this, new Intent(MainActivity.this, MyPlacesActivity.class), new Intent(MainActivity.this, PlaceInfoActivity.class), PlaceInfoActivity.class.getCanonicalName());
			}
		});
		
		mControlBar.addAction(R.drawable.adp_controlbar_settings_bton, ControlBar.Alignment.RIGHT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FlowHandler.startActivityOnClick(MainActivity.this, new Intent(MainActivity.this, SettingsActivity.class));
			}
		});
		
		// Restoring both flags keeps a recreated activity from showing the launch dialogs again or
		// redirecting the launch intent a second time.
		if(savedInstanceState != null)
		{
			mLaunchDialogsShown = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_LAUNCH_DIALOGS_SHOWN);
			mLaunchIntentHandled = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_LAUNCH_INTENT_HANDLED);
		}
	}
	
	@Override
	protected void onEngineReady()
	{
		super.onEngineReady();
		
		if(!mEngineReferenceCountIncremented)
		{
			mEngineReferenceCountIncremented = getMainApp().incrementEngineReferenceCount();
			Assert.assertTrue(mEngineReferenceCountIncremented);
		}
		
		// The launch intent is redirected at most once, because the flag is set first and saved
		// with the instance state.
		if(!mLaunchIntentHandled && GoogleNavigationIntentParser.canParseIntent(getIntent()))
		{
			mLaunchIntentHandled = true;
			redirectToPlaceInfo(getIntent());
		}
		
		// The listener exists only after the engine is ready, and onResume and onPause touch it
		// only under isEngineReady.
		mActiveGuidanceListener = new ActiveGuidanceListener();
	}
	
	private class ActiveGuidanceListener implements IActiveGuidanceListener
	{
		private NativeAdapter mNativeAdapter;
		
        @Override
        public NativeAdapter getNativeAdapter()
        {
        	// The adapter is built on first request and reused afterwards.
        	if(mNativeAdapter == null)
        	{
        		mNativeAdapter = new NativeAdapter(this);
        	}
        	return mNativeAdapter;
        }
		
        protected void destroy()
		{
        	if(mNativeAdapter != null)
        	{
        		mNativeAdapter.destroy();
        	}
		}
        
        @Override
        public void onActiveRouteChange()
        {
        	FlowHandler.openDefaultActivity(MainActivity.this);
        }
        
        @Override
        public void notifyCalculationFailure(RouteDirector routeDirector, Routing.CalcType calcType, Routing.CalcError calcError) { }
	}
	
	@Override
	protected void onResume()
	{
		// This runs before super.onResume. If openDefaultActivity returns true, the map is told
		// not to restore its viewport on this resume; onPause turns that back on.
		if(isEngineReady())
		{
			getEngine().getActiveGuidanceManager().addListener(mActiveGuidanceListener);
			
			if(FlowHandler.openDefaultActivity(this))
			{
				getMapFragment().setResumeViewport(false);
			}
		}
		
		super.onResume();
		
		// The launch dialogs run once. With GPS off, the enable dialog appears and its dismissal
		// chains to the registration check; otherwise the check runs at once.
		if(isEngineReady() && !mLaunchDialogsShown)
		{
			mLaunchDialogsShown = true;
			
			if(!Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER))
			{
				new EnableLocationProviderDialog().show(getSupportFragmentManager(), null);
			}
			else
			{
				showRegisterDialog();
			}
		}
		
		// A new speed-limit runnable is created on each resume and destroyed again in onPause.
		createSpeedLimitWidgetRunnable((SpeedLimitWidget)findViewById(R.id.speedLimitIndicationWidget));
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		getMapFragment().setResumeViewport(true);
		destroySpeedLimitWidgetRunnable();
		if(isEngineReady())
		{
			getEngine().getActiveGuidanceManager().removeListener(mActiveGuidanceListener);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// The listener's native adapter is released before the activity drops its engine
		// reference.
		if(mActiveGuidanceListener != null)
		{
			mActiveGuidanceListener.destroy();
			mActiveGuidanceListener = null;
		}
		
		if(mEngineReferenceCountIncremented)
		{
			// Reaching zero references is expected only while the activity is finishing, and the
			// assertion enforces this.
			if(getMainApp().decrementEngineReferenceCount() == 0)
			{
				Assert.assertTrue(isFinishing());
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(SAVED_INSTANCE_STATE_KEY_LAUNCH_DIALOGS_SHOWN, mLaunchDialogsShown);
		outState.putBoolean(SAVED_INSTANCE_STATE_KEY_LAUNCH_INTENT_HANDLED, mLaunchIntentHandled);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// The null check on getAction guards the string comparison for intents that carry no
		// action.
		if((intent.getAction() != null) && (intent.getAction().equals(ACTION_FINISH)))
		{
			getMainApp().setExitingFlag(true);
			finish();
		}
		else if(GoogleNavigationIntentParser.canParseIntent(intent))
		{
			redirectToPlaceInfo(intent);
		}
	}

	private void redirectToPlaceInfo(Intent originalIntent)
	{
		// Only the action and the data URI are copied to the PlaceInfoActivity intent.
		final Intent redirectIntent = new Intent(this, PlaceInfoActivity.class);
		redirectIntent.setAction(originalIntent.getAction());
		redirectIntent.setData(originalIntent.getData());
		startActivity(redirectIntent);
	}
	
	@Override
	public void onBackPressed()
	{
		// In the default camera mode, Back asks whether to exit; in any other mode the base class
		// handles it.
		if(getMapFragment().isDefaultCameraMode())
		{
			new CloseApplicationDialog().show(getSupportFragmentManager(), null);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void initRolodexViews(ArrayList<Rolodex> squares)
	{
		// Four squares are named with key strings and appended to the list in a fixed order.
		Rolodex rolodex = (Rolodex)findViewById(R.id.rolodex_yelp);
		rolodex.setName("YELP_SEARCH");
		squares.add(rolodex);
		
		rolodex = (Rolodex)findViewById(R.id.rolodex_foursquare);
		rolodex.setName("FOURSQUARE_SEARCH");
		squares.add(rolodex);
		
		rolodex = (Rolodex)findViewById(R.id.rolodex_traffic);
		rolodex.setName("AGGREGATED_ALERT");
		squares.add(rolodex);
		
		rolodex = (Rolodex)findViewById(R.id.rolodex_gas);
		rolodex.setName("GAS_SEARCH");
		squares.add(rolodex);
	}

	@Override
	protected String getSquaresOrderString()
	{
		return getResources().getString(R.string.ID_DEFAULT_SQUARES_MAIN);
	}
	
	private void showRegisterDialog() {
		// The shown flag is committed before the dialog appears, so an unregistered user sees the
		// prompt at most once across launches whatever button they press. A registered user never
		// sees it.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean promptShown = prefs.getBoolean(getString(R.string.PREF_KEY_REGISTRATION_PROMPT_SHOWN), false);
		if (!getMainApp().getStoreInstance().isRegistered() && !promptShown) {
			prefs.edit().putBoolean(getString(R.string.PREF_KEY_REGISTRATION_PROMPT_SHOWN), true).commit();
			new PromptRegisterDialog().show(getSupportFragmentManager(), null);
		}
	}
	
	/**
	 * Tells the user that GPS is off. OK opens the system location settings; Cancel only
	 * dismisses.
	 */
	public static class EnableLocationProviderDialog extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ID_NAVIGATION_ENABLE_GPS_TITLE);
			builder.setMessage(R.string.ID_NAVIGATION_ENABLE_GPS_MESSAGE);
			builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);
			builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});

			return builder.create();
		}
		
		@Override
		public void onDismiss(final DialogInterface dialog)
		{
			// getActivity can be null once the fragment is detached. Otherwise any dismissal,
			// whichever button caused it, goes on to the registration check.
			final MainActivity activity = (MainActivity)getActivity();
			if(activity != null)
			{
				activity.showRegisterDialog();
			}
			
			super.onDismiss(dialog);
		}
	}
	
	/**
	 * Confirms exit. OK sets the exiting flag and finishes the activity, the same result as an
	 * ACTION_FINISH intent.
	 */
	public static class CloseApplicationDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ID_NAVIGATION_EXIT_TITLE);
			builder.setMessage(R.string.ID_NAVIGATION_EXIT_MESSAGE);
			builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);
			builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					// The cast assumes this dialog is shown only by MainActivity, which is true of
					// onBackPressed.
					final MainActivity activity = (MainActivity)getActivity();
					activity.getMainApp().setExitingFlag(true);
					activity.finish();
				}
			});

			return builder.create();
		}
	}
	
	/**
	 * Offers registration. Register opens SettingsActivity with an action naming the registration
	 * header; Later just dismisses, and the stored preference keeps the prompt from returning.
	 */
	public static class PromptRegisterDialog extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ID_NAVIGATION_REGISTER_TITLE);
			builder.setMessage(R.string.ID_NAVIGATION_REGISTER_MESSAGE);
			builder.setNegativeButton(R.string.ID_NAVIGATION_REGISTER_LATER, null);
			builder.setPositiveButton(R.string.ID_NAVIGATION_REGISTER_REGISTER, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					final Intent intent = new Intent(getActivity(), SettingsActivity.class);
					intent.setAction("com.melvera.SmartGPS.Settings.SettingsActivity.HEADER_REGISTRATION");
					startActivity(intent);
				}
			});

			return builder.create();
		}
	}
}
