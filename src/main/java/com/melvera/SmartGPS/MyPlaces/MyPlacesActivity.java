/*
 * Shows the user's saved places in two tabs, a wishlist and a recent list, beside a split map.
 * Each tab is a list fragment fed by a model taken from an application-wide model container, which
 * onEngineReady creates when none exists. Selecting a page, resuming fragments or receiving the
 * mapsafe sync broadcast starts a search on the current tab's model. Results come back through a
 * shared progress listener, are posted to the pager, and are handed to the tab's fragment, which
 * updates its adapter and map icons on the UI thread. Add, delete and clear-all change a data
 * store safe and then force the model's search to restart, while mSynchroniser and
 * mHasBeenDestroyed keep callbacks from touching fragments after onDestroy.
 */
package com.melvera.SmartGPS.MyPlaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.ModalProgressView;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Search.SearchActivity;
import com.melvera.SmartGPS.SplitMap.BaseSplitMapActivity;
import com.melvera.SmartGPS.TabsAdapter;
import com.melvera.SmartGPS.TabsPagerAdapter;
import com.melvera.SmartGPS.TabsView;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem;
import com.quanotra.SmartEco.MyPlace.Models.MyPlacesBaseModel;
import com.quanotra.SmartEco.MyPlace.Models.MyPlacesModelContainer;
import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache;
import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.MyPlacesItemAdapter;
import com.quanotra.SmartEco.MyPlace.MyPlacesPersistenceResults;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconProvider;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;

public class MyPlacesActivity extends BaseSplitMapActivity
{
    /**
     * Key for the long ID returned by the search flow. onActivityResult reads it with a default of
     * 0 and uses it to fetch the chosen Location from the application's reference-countable drop.
     */
    public static final String INTENT_EXTRA_SEARCH_RESULT = "com.melvera.SmartGPS.MyPlaces.SearchResult";
    /**
     * Used as the bundle key both when onSaveInstanceState stores the current tab and when
     * onCreate reads it back.
     */
    public static final String INTENT_EXTRA_ACTIVE_TAB = "ActiveTab";
    private static final String TAG = "MyPlacesActivity";
    /**
     * Tab positions double as pager page indices and as ordinals into
     * TabsPagerAdapter.FragmentType in getFragment, so they must agree with that enum's
     * declaration order.
     */
    public static final int TAB_WISHLIST = 0;
    public static final int TAB_RECENT = 1;
	
	private ControlBar mBottomControlBar;
    /**
     * Holds the action ID returned by addAction. The page listener only enables or disables the
     * button while this is above 0.
     */
    private int mAddButton = 0;
	
    private ViewPager mViewPager;
    private TabsPagerAdapter mPagerAdapter;
    private TabsAdapter mTabsAdapter;
    private TabsView mTabsView;
	
    /**
     * Created in onEngineReady and passed to a newly built container. It is also attached to a
     * tab's model on every page change and in onResumeFragments.
     */
    private MyPlacesBaseModel.ISearchProgressListener mProgressListener;
    
    /**
     * Filled in by MyPlacesRecentsFragment.onAttach and stays null until that fragment is
     * attached; getFragment hands it out for the recent tab.
     */
    private MyPlacesListFragment mRecentsFragment = null;
    public void setRecentsFragment(MyPlacesListFragment recentsFragment)
    {
        mRecentsFragment = recentsFragment;
    }
    
    /**
     * Filled in by MyPlacesWishListFragment.onAttach, with the same null-until-attached rule as
     * the recents fragment.
     */
    private MyPlacesListFragment mWishListFragment = null;
    public void setWishlistFragment(MyPlacesListFragment wishListFragment)
    {
        mWishListFragment = wishListFragment;
    }
    
    /**
     * Lock shared by onDestroy, the listener callbacks and the sync receiver. Once onDestroy has
     * set mHasBeenDestroyed under it, any callback that takes the lock afterwards sees the flag
     * and does nothing.
     */
    private final Object mSynchroniser = new Object();
    /**
     * Reset to false in onEngineReady and set to true at the start of onDestroy.
     */
    private boolean mHasBeenDestroyed = false;
    
    /**
     * Builds only the views here: the title and close action, the Add and Clear all actions, the
     * pager and tab strip, and the page listener, then selects the restored or default tab. The
     * models are reached through the application's container, which onEngineReady sets up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Setup the view layout
        this.getLayoutInflater().inflate(R.layout.view_pagedtabs, getCustomViewLayout());
        
        ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
        
        topControlBar.setTitle(getString(R.string.ID_MYPLACES));
        
        // Setup the close button
        topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
        
        // Add button
        final Intent searchActivityIntent = new Intent(this, SearchActivity.class);
        // The search intent is built once here, and every Add click reuses this same instance.
        searchActivityIntent.putExtra("ShowMyPlaces", false);
        mBottomControlBar = (ControlBar)findViewById(R.id.bottomControlBar);
        // The ID returned here is kept so the page listener can turn the Add action off on the
        // recent tab.
        mAddButton = mBottomControlBar.addAction(getString(R.string.ID_MYPLACES_ADD_TEXT),
        	ControlBar.Alignment.RIGHT,
        	new View.OnClickListener()
        	{
        		public void onClick(View view)
        		{
                    // The request code ADD_SEARCHRESULT_TO_WISHLIST routes the outcome to the
                    // first case of onActivityResult, with the chosen result's ID stored under
                    // INTENT_EXTRA_SEARCH_RESULT.
                    FlowHandler.startDestinationFlow(MyPlacesActivity.this,
                                                     searchActivityIntent,
                                                     null,
                                                     INTENT_EXTRA_SEARCH_RESULT,
                                                     ActivityRequestCode.ADD_SEARCHRESULT_TO_WISHLIST);
        		}
        	});
        
        // Clear all button
        mBottomControlBar.addAction(getString(R.string.ID_MYPLACES_CLEARALL_TEXT),
        	ControlBar.Alignment.RIGHT,
        	new View.OnClickListener()
        	{
        		public void onClick(View view)
        		{
        		    // Acts on the fragment of whichever tab is current. That fragment only shows a
        		    // confirmation dialog, and the data is removed later by clearAllItems once the
        		    // user presses OK.
        		    getFragment(mTabsView.getCurrentItem()).confirmClearAllItems();
        		}
        	});
               
        
        // Setup the pager to hold the fragments
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Fragments built by this adapter register themselves with the activity from their
        // onAttach, which is how getFragment finds them later.
        mPagerAdapter = new TabsPagerAdapter(super.getSupportFragmentManager(), this);
        mViewPager.setAdapter(mPagerAdapter);
        
        // Setup the tabs
        mTabsAdapter = new TabsAdapter(this);
        mTabsView = (TabsView) getCustomViewLayout().findViewById(R.id.tabs);
        mTabsView.setAdapter(mTabsAdapter);
        // Binding the tab strip to the pager lets tab taps change the page. onPageSelected then
        // calls selectTab so that swipes keep the strip in step as well.
        mTabsView.setViewPager(mViewPager);
        
        // Tabs are added in position order, so tab 0 is the wishlist and tab 1 is the recent list,
        // matching the constants above.
        mTabsView.addTab(TAB_WISHLIST, R.string.ID_MYPLACES_TAB_WISHLIST);       // tab0
        mTabsView.addTab(TAB_RECENT, R.string.ID_MYPLACES_TAB_RECENT);           // tab1
        
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // Starts on the wishlist to match the default tab. It remembers the page being left so
            // that page's model can drop its search focus before the new page's search begins.
            int mPreviousPage = TAB_WISHLIST;
            @Override
            public void onPageSelected(int position)
            {
                // Cancel any search happening for the old fragment - it's not going to be visible anymore
                MyPlacesBaseModel previousModel = getModelForTab(mPreviousPage);
                // getModelForTab returns null for any position other than the two tabs, so this
                // guard skips unknown pages.
                if (previousModel != null)
                {
                    previousModel.clearSearchFocus();
                }
                
                // Disable the add button for the recent tab
                if (mAddButton > 0)
                {
                    // The Add action is enabled for every tab except the recent one. For example,
                    // position 1 gives false and position 0 gives true.
                    mBottomControlBar.enableAction(mAddButton, position != TAB_RECENT);
                }

                // Keeps the tab strip's highlight in line when the page changes by a swipe rather
                // than by a tab tap.
                mTabsView.selectTab(position);
                
                // Start a search on the newly selected tab
                getModelForTab(position).setSearchProgressListener(mProgressListener);
                // The listener is attached on the line above before the search starts, so the new
                // tab's first results reach its fragment.
                startResultsSearchOnTab(position);
                
                // Recorded last so the next page change clears focus on this page's model.
                mPreviousPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }
        });
        
        int activeTab = TAB_WISHLIST;
        // Without saved state the wishlist is shown. With saved state the stored tab is used,
        // falling back to the wishlist if the key is missing.
        if (savedInstanceState != null)
        {
            // Resume on saved tab
            activeTab = savedInstanceState.getInt(INTENT_EXTRA_ACTIVE_TAB, TAB_WISHLIST);
        }
        
        // Selects the restored tab in the strip. Searches themselves are started later, from
        // onPageSelected and onResumeFragments.
        mTabsView.selectTab(activeTab);
    }

    /**
     * Resets the destroyed flag, builds the progress listener, creates the model container if the
     * application has none, and registers the mapsafe sync receiver that onDestroy unregisters.
     * When a container already exists it is reused, and the new listener reaches its models only
     * through setSearchProgressListener in onResumeFragments and on page changes.
     */
    @Override
    protected void onEngineReady()
    {    	
    	super.onEngineReady();
    	  	
        // Re-arms the callbacks for this instance so initializeResultList, searchNeedsRestart and
        // the receiver act again.
        mHasBeenDestroyed = false;
        
        mProgressListener = new MyPlacesBaseModel.ISearchProgressListener()
        {
            // Maps a model to its tab position and returns -1 for saved trips and contacts, which
            // callers treat as having no tab. For example, MODEL_TYPE_RECENTS gives 1.
            private int getTabPosition(MyPlacesBaseModel sourceModel)
            {
                int tabPosition = -1;
                switch (sourceModel.getModelType())
                {
                case MODEL_TYPE_WISHLIST:
                    tabPosition = TAB_WISHLIST;
                    break;
                case MODEL_TYPE_RECENTS:
                    tabPosition = TAB_RECENT;
                    break;
                case MODEL_TYPE_SAVED_TRIPS:
                    // Not used here
                    break;
                case MODEL_TYPE_CONTACTS:
                    // Not used here
                    break;                    
                }
                
                return tabPosition;
            }
            
            @Override
            public void resultListInitialized(final MyPlacesBaseModel sourceModel, final MyPlacesPersistenceResults resultList, final HighlightedItem.HighlightedItemIndex highlightItemIndex)
            {
                // The pager makes the tab fragments at its first layout, which the first results
                // can precede: they are handed over once the pager has been laid out.
                resultList.retain();
                // The retain above is balanced by the release in the finally block. The list
                // therefore stays valid between this callback and the posted run, and it is
                // released even if initialization throws.
                mViewPager.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            initializeResultList(sourceModel, resultList, highlightItemIndex);
                        }
                        finally
                        {
                            resultList.release();
                        }
                    }
                });
            }

            // Runs on the UI thread through the pager's post. It checks the destroyed flag under
            // the lock, finds the tab for the model, and passes the results to that tab's
            // fragment. Models with no tab (-1) are skipped.
            private void initializeResultList(MyPlacesBaseModel sourceModel, MyPlacesPersistenceResults resultList, HighlightedItem.HighlightedItemIndex highlightItemIndex)
            {
                synchronized (mSynchroniser)
                {
                    if (mHasBeenDestroyed == false)
                    {
                        int tabPosition = getTabPosition(sourceModel);
                        if (tabPosition >= 0)
                        {
                            MyPlacesListFragment fragment = getFragment(tabPosition);
                            fragment.initializeResultList(sourceModel, resultList, highlightItemIndex);
                        }
                    }
                }
            }
            

            @Override
            public void searchCompleted(MyPlacesBaseModel sourceModel)
            {
                // Not currently used
            }
            

            // Restarts the model's search with a forced focus, passing the highlighted item ID and
            // cache modifier through unchanged. It does nothing once the activity has been
            // destroyed.
            @Override
            public void searchNeedsRestart(MyPlacesBaseModel sourceModel, HighlightedItem.HighlightItemIdentifier highlightedItemID, PersistenceSearchRunner.ICacheModifier cacheModifier)
            {
                synchronized (mSynchroniser)
                {
                    if (mHasBeenDestroyed == false)
                    {
                        sourceModel.setSearchFocus(highlightedItemID, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART, cacheModifier);
                    }
                }
            }
        };
        
        // Setup the connection to the database
        MyPlacesModelContainer placesModel = getMainApp().getMyPlacesModelContainer();
        // The container is created once and kept in the application, so a recreated activity finds
        // and reuses it. It is built with no trips, the shared persistence search runner, a new
        // client from that runner, the engine's data store and this listener.
        if (placesModel == null)
        {       
            PersistenceSearchRunner searchRunner = getMainApp().getPersistenceSearchRunner();
            getMainApp().setMyPlacesModelContainer(
                                                   new MyPlacesModelContainer(
                                                                              MyPlacesConfiguration.ConfigurationMode.CONFIG_MODE_NO_TRIPS, // No trips
                                                                              searchRunner,
                                                                              searchRunner.createClient(),
                                                                              EngineManager.getEngineManager().getDataStore(),
                                                                              mProgressListener));
        }
        
        // Register mapsafe sync intent monitor
        LocalBroadcastManager.getInstance(this).registerReceiver(mMapsafeSyncReceiver, new IntentFilter("com.melvera.SmartGPS.NavigatorService.IntentMapsafeSyncPerformed"));
    }
    
    /**
     * Stores the current tab so onCreate can select it again after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // Save the current tab so it can be recovered when destroyed
        savedInstanceState.putInt(INTENT_EXTRA_ACTIVE_TAB, mTabsView.getCurrentItem());
    }
    
    /**
     * Sets the destroyed flag under the lock first, then unregisters the sync receiver. When the
     * activity is finishing, it clears focus on the current model, detaches the container from the
     * application and tears it down on a background task. Otherwise the container is kept for the
     * next instance and only the two models' listeners are cleared. super.onDestroy runs last.
     */
    @Override
    public void onDestroy()
    {
    	// We need to clear the progress listener and to do that we must ensure no more search result queries get published
        synchronized (mSynchroniser)
        {
            // From this point initializeResultList, searchNeedsRestart and the broadcast receiver
            // all return without acting.
            mHasBeenDestroyed = true;
        }
        
        // Unregister mapsafe sync intent receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMapsafeSyncReceiver);
    	
        // Captured in a final local so the background task can still reach the container after the
        // application's reference is cleared below.
        final MyPlacesModelContainer modelContainer = getMainApp().getMyPlacesModelContainer();
        if(modelContainer != null)
        {
	        // isFinishing separates a real exit, where the container is destroyed, from a
	        // recreation such as a configuration change, where it is kept.
	        if(this.isFinishing() == true)
	        {
                // Hand-off the destruction to a thread so it doesn't hang/block the UI
	            synchronized (mSynchroniser)
	            {
                    // getModelForTab reads the container from the application, so this call must
                    // come before the container is set to null a few lines down.
                    MyPlacesBaseModel currentModel = getModelForTab(mTabsView.getCurrentItem());
	                if (currentModel != null)
	                {
                        // Prevent any further searches on this list
                        currentModel.clearSearchFocus();
	                }

                    // Clearing the container before the teardown is handed off makes the next
                    // onEngineReady build a fresh one rather than reuse the one being destroyed.
                    getMainApp().setMyPlacesModelContainer(null);

    	            // The teardown runs off the UI thread. The search client is read from the
    	            // initial model's shared state before destroyModels runs, while the models
    	            // still exist, and it is destroyed after the models that use it.
    	            new AsyncTask<Void, Void, Void>()
    	            {
    	                @Override
    	                protected Void doInBackground(Void... params)
    	                {
    	                    // The initial model is fetched only to reach the shared state that
    	                    // holds the search client.
    	                    PersistenceSearchRunner.SearchClient myPlacesSearchClient = modelContainer.getInitialModelForConfiguration(null, null).getSharedState().mSearchClient;
    	                    
    	                    // Destroy both list model's search objects in the background
    	                    modelContainer.destroyModels();
    	                    myPlacesSearchClient.destroy();
                            
                            // The container was already cleared from the application in onDestroy.
    	                    
    	                    return null;
    	                }
    	            }.execute();	            	
	            }
	        }
	        else
	        {
	            // On recreation the models survive in the container, so only their listeners are
	            // detached from this instance. The next instance attaches its own listener in
	            // onResumeFragments.
	            synchronized (mSynchroniser)
	            {
    	            // Just null this out so don't have any persistence queries that are pending resulting in no-ops
    	            getModelForTab(TAB_WISHLIST).setSearchProgressListener(null);
    	            getModelForTab(TAB_RECENT).setSearchProgressListener(null);
	            }
	        }
        }
        
        // The base class is torn down only after the models have been detached or handed off.
        super.onDestroy();
    }
    
    /**
     * Handles two request codes and passes all others to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case ActivityRequestCode.ADD_SEARCHRESULT_TO_WISHLIST:
        	if (resultCode ==  RESULT_OK)
        	{
                // Falls back to 0 if the extra is missing.
                long searchResultID = data.getLongExtra(INTENT_EXTRA_SEARCH_RESULT, 0);
        		// The drop returns the object stored under the ID, cast here to Location. The null
        		// check in the finally block allows for nothing being found.
        		Location destinationLocation = (Location)((MainApplication)getApplication()).getReferenceCountableDrop().retrieve(searchResultID);
        		// The finally block releases the retrieved location whether or not addItem
        		// succeeds, and skips the release when retrieve gave null.
        		try
        		{
        		    addItem(MyPlacesModelContainer.ModelType.MODEL_TYPE_WISHLIST, destinationLocation);
        		}
    	       finally
    	        {
    	            if (destinationLocation != null)
    	            {
    	                destinationLocation.release();
                    }
                }
        	}
        	break;
        // When the destination activity reports OK, this activity also finishes with OK so its own
        // caller sees the navigation request.
        case ActivityRequestCode.START_NAVIGATION:
            if (resultCode == RESULT_OK)
            {
                // Got a request to navigate to the destination that the user selected so finish the activity with the same return code.
                setResult(RESULT_OK);
                this.finish();                
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
    
    /**
     * Runs once fragments are resumed, after returning from another activity or after recreation.
     * It attaches the listener to the current tab's model and starts a search so the list is
     * filled again.
     */
    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        
        // Re-start listeners and searches
        MyPlacesBaseModel currentModel = getModelForTab(mTabsView.getCurrentItem());
        currentModel.setSearchProgressListener(mProgressListener);
        startResultsSearchOnTab(mTabsView.getCurrentItem());
    }
    
    /**
     * Request codes used with this activity's results. onActivityResult handles
     * ADD_SEARCHRESULT_TO_WISHLIST and START_NAVIGATION, and any other code goes to the base
     * class.
     */
    public static class ActivityRequestCode
    {
        static final int ADD_SEARCHRESULT_TO_PLACES = 1;
        static final int ADD_SEARCHRESULT_TO_WISHLIST = 2;
        static final int START_NAVIGATION = 3;
    }
	
	
    /**
     * Recents tab fragment.
     */
    public static class MyPlacesRecentsFragment extends MyPlacesListFragment
    {
        /**
         * The model type is set in the constructor so it is present even when the framework
         * re-creates the fragment through this no-argument constructor.
         */
        public MyPlacesRecentsFragment()
        {
            mModelType = MyPlacesModelContainer.ModelType.MODEL_TYPE_RECENTS;
        }
        
        /**
         * Registers with the host so getFragment can return this fragment for the recent tab. The
         * cast requires the host to be a MyPlacesActivity.
         */
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);

            ((MyPlacesActivity) activity).setRecentsFragment(this);
        }
    }
    
    
    /**
     * Wishlist tab fragment.
     */
    public static class MyPlacesWishListFragment extends MyPlacesListFragment
    {
        /**
         * Sets the wishlist model type for the same reason as the recents fragment: re-creation
         * goes through this constructor.
         */
        public MyPlacesWishListFragment()
        {
            mModelType = MyPlacesModelContainer.ModelType.MODEL_TYPE_WISHLIST;
        }
        
        /**
         * Registers with the host so getFragment can return this fragment for the wishlist tab.
         */
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);

            ((MyPlacesActivity) activity).setWishlistFragment(this);
        }
    }
    
    
    /**
     * Turns a tab position into a FragmentType by ordinal and returns the fragment that registered
     * for it. The result is null if that fragment has not attached yet. A position past the enum's
     * length throws ArrayIndexOutOfBoundsException.
     */
    private MyPlacesListFragment getFragment(int position)
    {
        MyPlacesListFragment fragment = null;
        TabsPagerAdapter.FragmentType fragId = TabsPagerAdapter.FragmentType.values()[position];
        switch(fragId)
        {
        case RECENTS_FRAGMENT:
            fragment = mRecentsFragment;
            break;
        case WISHLIST_FRAGMENT:
            fragment = mWishListFragment;
            break;
        // Any fragment type other than the two tab types fails the assertion and returns null.
        default:
            Assert.fail();
            break;
        }
        
        return fragment;
    }
	
    /**
     * List fragment showing the places of one model type
     */
    public static abstract class MyPlacesListFragment extends ListFragment implements MyPlacesPersistenceResults.IRangeWatcher
    {
        /**
         * Offers navigate or delete for a clicked item. All of its inputs travel in the arguments
         * bundle so they survive recreation, and it looks up the owning fragment by tag at click
         * time instead of holding a reference to it.
         */
        public static class ItemActionDialog extends DialogFragment
        {
            public static final String ARG_MODEL_TYPE = ".ItemActionDialog.ARG_MODEL_TYPE";
            public static final String ARG_ITEM_POSITION = ".ItemActionDialog.ARG_ITEM_POSITION";
            public static final String ARG_VISIBLE_HINT = ".ItemActionDialog.ARG_VISIBLE_HINT";
            public static final String ARG_FRAGMENT_TAG = ".ItemActionDialog.ARG_FRAGMENT_TAG";
            
            public ItemActionDialog()
            {
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState)
            {
                // The visibility hint is the value captured when the item was clicked, not the
                // fragment's state when the dialog option is chosen.
                final boolean isVisibleToUser = getArguments().getBoolean(ARG_VISIBLE_HINT);
                final MyPlacesModelContainer.ModelType modelType = (MyPlacesModelContainer.ModelType)getArguments().getSerializable(ARG_MODEL_TYPE);
                final int position = getArguments().getInt(ARG_ITEM_POSITION);
                final String fragmentTag = getArguments().getString(ARG_FRAGMENT_TAG);
                
                final MyPlacesActivity activity = (MyPlacesActivity)getActivity();
                
                // The index of the chosen entry is passed straight through as the action, so this
                // order must match actionNavigate (0) and actionDelete (1).
                CharSequence listItems[] = {activity.getString(R.string.ID_MYPLACES_NAVIGATE_CONTEXT),
                                            activity.getString(R.string.ID_MYPLACES_DELETE_PLACE_CONTEXT)};                
                
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(activity) ;
                builder.setItems(listItems, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A choice made for a fragment that was not visible when its item was
                        // clicked is dropped.
                        if(isVisibleToUser)
                        {
                            FragmentManager fm = activity.getSupportFragmentManager();
                            // The tag comes from the fragment's getTag at click time, so this
                            // finds the pager's current instance of that fragment.
                            MyPlacesListFragment fragment = (MyPlacesListFragment)fm.findFragmentByTag(fragmentTag);
                            
                            fragment.onSelectItemAction(which, position, modelType);
                        }
                    }
                });

                // Create the AlertDialog object and return it
                return builder.create();
            }
        }
        
        /**
         * Confirms clearing a whole list. OK calls clearAllItems on the host activity for the
         * model type in the arguments, and Cancel has no listener and just dismisses.
         */
        public static class ClearAllItemsDialog extends DialogFragment
        {
            public static final String ARG_MESSAGE_ID = ".ClearAllItemsDialog.ARG_MESSAGE_ID";
            public static final String ARG_MODEL_TYPE = ".ClearAllItemsDialog.ARG_MODEL_TYPE";
            
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState)
            {
                // The message ID is chosen in confirmClearAllItems and is -1 for a model type that
                // has no message there.
                int messageID = getArguments().getInt(ARG_MESSAGE_ID);
                final MyPlacesModelContainer.ModelType modelType = (MyPlacesModelContainer.ModelType)getArguments().getSerializable(ARG_MODEL_TYPE);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.ID_MYPLACES_CLEARALL_TITLE);
                builder.setMessage(messageID);
                builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The activity is fetched at click time, so after a recreation the current
                        // host receives the call.
                        MyPlacesActivity activity = (MyPlacesActivity)getActivity();
                        activity.clearAllItems(modelType);
                    }
                });
                builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);

                return builder.create();
            }
        }    

        /**
         * Confirms deletion of a single item. On OK it finds the owning fragment by tag, takes the
         * item at the stored position from its adapter, and asks the activity to delete it.
         */
        public static class DeleteItemConfirmationDialog extends DialogFragment
        {
            public static final String ARG_MODEL_TYPE = ".DeleteItemConfirmationDialog.ARG_MODEL_TYPE";            
            public static final String ARG_ITEM_POSITION = ".DeleteItemConfirmationDialog.ARG_ITEM_POSITION";
            public static final String ARG_FRAGMENT_TAG = ".DeleteItemConfirmationDialog.ARG_FRAGMENT_TAG";
            
            /**
             * Packs the model type, position and owner fragment tag into the arguments that
             * onCreateDialog reads back.
             */
            public static DeleteItemConfirmationDialog createInstance(MyPlacesModelContainer.ModelType modelType, int position, String fragmentTag)
            {
                DeleteItemConfirmationDialog instance = new DeleteItemConfirmationDialog();
                
                Bundle args = new Bundle();
                args.putSerializable(ARG_MODEL_TYPE, modelType);
                args.putInt(ARG_ITEM_POSITION, position);                
                args.putString(ARG_FRAGMENT_TAG, fragmentTag);
                
                instance.setArguments(args);
                
                return instance;
            }
            
            public DeleteItemConfirmationDialog()
            {
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState)
            {
                final MyPlacesModelContainer.ModelType modelType = (MyPlacesModelContainer.ModelType)getArguments().getSerializable(ARG_MODEL_TYPE);
                final int position = getArguments().getInt(ARG_ITEM_POSITION);
                final String fragmentTag = getArguments().getString(ARG_FRAGMENT_TAG);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.ID_MYPLACES_DELETE_ITEM_TITLE);
                builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        MyPlacesListFragment fragment = (MyPlacesListFragment)fm.findFragmentByTag(fragmentTag);
                        // The result from getItem is released in the finally block, as
                        // onSelectItemAction also does. deleteItem takes its own retain for the
                        // background work.
                        PersistenceSearchResult result = fragment.getMyPlacesItemAdapter().getItem(position);
                        if(result != null)
                        {
                            try
                            {
                                MyPlacesActivity activity = (MyPlacesActivity)getActivity();
                                activity.deleteItem(modelType, result);
                            }
                            finally
                            {
                                result.release();
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);

                return builder.create();
            }
        }    
        
        /**
         * Indices of the entries in ItemActionDialog's list. onSelectItemAction treats every value
         * other than actionDelete as navigate.
         */
        public static final int actionNavigate = 0;
        public static final int actionDelete = 1;
        
        public MyPlacesItemAdapter getMyPlacesItemAdapter()
        {
            return mMyPlacesItemAdapter;
        }
            
        /**
         * Set by the subclass constructors and passed to the dialogs so they act on the right
         * model and safe.
         */
        protected MyPlacesModelContainer.ModelType mModelType;
        private ModalProgressView mProgressView;
        private MyPlacesItemAdapter mMyPlacesItemAdapter;
        
        /**
         * Inflates the list layout, shows a progress overlay until the first results arrive in
         * watchedRangeChanged, and sets an item adapter that starts with no results.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Add the activity specific layout to the class
            View placesView = inflater.inflate(R.layout.fragment_view_myplaces, container, false);
            
            MainApplication app = (MainApplication)getActivity().getApplication();
            // The cast requires the root of fragment_view_myplaces to be a RelativeLayout.
            mProgressView = new ModalProgressView((RelativeLayout)placesView, inflater);
            
            // Can't get the results from the persistence database as this takes some time and will guarantee to hang the UI
            // So let the MyPlacesModel do this for us in a thread, the results are then fed back to this fragment
            mProgressView.show();
            
            // Create a mapping between the internal field name and the id of the text field to display the value in
            // This gives the display formation some flexibility as the text field can be anywhere in the UI
            Map<BaseNameAndAddressAdapter.FieldName, Integer> itemAdapterIDMap = new HashMap<BaseNameAndAddressAdapter.FieldName, Integer>();
            // Each field of a name-and-address item is mapped to the view ID that displays it in
            // view_myplaces_list_item.
            itemAdapterIDMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_TITLE, R.id.title);
            itemAdapterIDMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ADDRESS, R.id.details);
            itemAdapterIDMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ICON, R.id.icon);
            
            // Setup the list adapter with the model
            mMyPlacesItemAdapter = new MyPlacesItemAdapter(getActivity(),
                                                           app.getPoiTypeManager(),
                                                           app.getResourceProvider(),
                                                           R.layout.view_myplaces_list_item,
                                                           itemAdapterIDMap);
            
            setListAdapter(mMyPlacesItemAdapter);
            
            return placesView;
        }
        
        /**
         * Reports a visible range of 0 to 0 to the map connector. It relies on onActivityCreated
         * having created the connector.
         */
        public void clearMapIcons()
        {
            mMapListConnector.onVisibleItemsChanged(0, 0);
        }
        
        @Override
        public void onDestroyView()
        {
            // Detaching the results from the adapter before the view goes away stops the adapter
            // from holding on to the result list.
            mMyPlacesItemAdapter.changeResults(null);
            
            clearMapIcons();
            
            super.onDestroyView();
        }
    
        /**
         * Builds the action dialog's arguments from this fragment's model type, the clicked
         * position, its current visibility hint and its own tag. The dialog is shown without a
         * tag.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id)
        {
            super.onListItemClick(l, v, position, id);
            
            ItemActionDialog dialog = new MyPlacesListFragment.ItemActionDialog();
            
            Bundle args = new Bundle();
            args.putSerializable(ItemActionDialog.ARG_MODEL_TYPE, mModelType);
            args.putInt(ItemActionDialog.ARG_ITEM_POSITION, position);
            args.putBoolean(ItemActionDialog.ARG_VISIBLE_HINT, getUserVisibleHint());
            args.putString(ItemActionDialog.ARG_FRAGMENT_TAG, getTag());

            dialog.setArguments(args);
            
            dialog.show(getActivity().getSupportFragmentManager(), null);
        }
        
        /**
         * default is placed first, so any action except actionDelete navigates, including
         * actionNavigate (0). Navigation takes the item at the position and its location, starts
         * the destination activity, and releases the location and then the result in nested
         * finally blocks.
         */
        public void onSelectItemAction(int selectedAction, int position, MyPlacesModelContainer.ModelType modelType)
        {
            switch (selectedAction)
            {
            default:
                
                PersistenceSearchResult result = mMyPlacesItemAdapter.getItem(position);
                if(result != null)
                {
                    try
                    {
                        Location location = result.getLocation();
                        if(location != null)
                        {
                            try
                            {
                                // Started with the host activity and the START_NAVIGATION code,
                                // which the activity's onActivityResult turns into finishing with
                                // OK.
                                FlowHandler.startDestinationActivity(getActivity(),
                                                                     location,
                                                                     ActivityRequestCode.START_NAVIGATION);
                            }
                            finally
                            {
                                location.release();
                            }
                        }
                    }
                    finally
                    {
                        result.release();
                    }
                }

                break;
            case actionDelete:
                // Deletion is not done here. It waits for DeleteItemConfirmationDialog, which
                // finds this fragment again by tag.
                DeleteItemConfirmationDialog dialog = DeleteItemConfirmationDialog.createInstance(modelType, position, getTag());
                dialog.show(getActivity().getSupportFragmentManager(), null);
                break;
            }
        }
        
        /**
         * Created in onActivityCreated, so it is null before that. setUserVisibleHint checks for
         * null because the hint can change before then.
         */
        private MapListConnector mMapListConnector;
        /**
         * Shows this tab's items on the map when it becomes visible and hides them when it does
         * not, so only the current tab's places are drawn.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser)
        {
            super.setUserVisibleHint(isVisibleToUser);
            
            if (mMapListConnector != null)
            {
                mMapListConnector.showVisibleItems(isVisibleToUser);
            }
        }
        
        /**
         * Connects the list to the map: it takes the host activity's map controller, an icon
         * provider that reads the list view's items, the list view itself, and true.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            
            mMapListConnector = new MapListConnector(((MyPlacesActivity)getActivity()).getMapController(),
                                                     new MapIconProvider()
                                                     {
                                                         
                                                         @Override
                                                         public MapIcon getIcon(int position)
                                                         {
                                                             MapIcon resultIcon = null;
                                                             
                                                             // Positions outside the list give no icon. For
                                                             // example, with a count of 5, position 5 returns
                                                             // null.
                                                             if(position >= 0 && position < getListView().getCount())
                                                             {
                                                                 // Builds the icon from the location's position and
                                                                 // the adapter's icon type for the result, with -1 as
                                                                 // the last argument. The location and the result are
                                                                 // each released in their own finally block.
                                                                 PersistenceSearchResult result = (PersistenceSearchResult)getListView().getItemAtPosition(position);
                                                                 if(result != null)
                                                                 {
                                                                     try
                                                                     {
                                                                         Location location = result.getLocation();
                                                                         if(location != null)
                                                                         {
                                                                             try
                                                                             {
                                                                                 resultIcon = new MapIcon(location.getPosition(),
                                                                                                          mMyPlacesItemAdapter.getMapIconType(result),
                                                                                                          -1);
                                                                             }
                                                                             finally
                                                                             {
                                                                                 location.release();
                                                                             }
                                                                         }
                                                                     }
                                                                     finally
                                                                     {
                                                                         result.release();
                                                                     }
                                                                 }
                                                             }
                                                             
                                                             return resultIcon;
                                                         }
                                                     },
                                                     getListView(),
                                                     true);           
        }

        /**
         * Watches the whole result range, from 0 to the result count, with this fragment as the
         * watcher. If setWatchedRange reports a change, the list is updated at once; later changes
         * arrive through watchedRangeChanged.
         */
        public void initializeResultList(MyPlacesBaseModel sourceModel, MyPlacesPersistenceResults searchResults, HighlightedItem.HighlightedItemIndex highlightItemIndex)
        {
            if (searchResults.setWatchedRange(0, searchResults.getResultCount(), this))
            {
                // The watched range changed, so update the UI from the new set of results
                watchedRangeChanged(searchResults);
            }
        }
        
        /**
         * Can be called off the UI thread, so the work is posted to it. The adapter takes the new
         * results, and only a visible fragment hides its progress overlay and shows its items on
         * the map.
         */
        @Override
        public void watchedRangeChanged(final MyPlacesPersistenceResults resultList)
        {
            // Need to run on the UI thread...
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mMyPlacesItemAdapter.changeResults(resultList);

                    if(isVisible() == true)
                    {
                        mProgressView.hide();
                        mMapListConnector.showVisibleItems(true);
                    }
                }
            });
        }
        
        /**
         * Shows the confirmation dialog box for deleting all items from the list. On confirmation the
         * delete is done via a callback to MyPlacesActivity.
         */
        protected void confirmClearAllItems()
        {
            // Pick the confirmation message for the list type
            int messageStringID = -1;
            // Model types not listed here, such as contacts, leave messageStringID at -1, and the
            // dialog receives that value.
            switch(mModelType)
            {
            case MODEL_TYPE_RECENTS:
                messageStringID = R.string.ID_MY_PLACE_RECENT_CLEARALL_CONFIRM_MESSAGE;
                break;
            case MODEL_TYPE_WISHLIST:
                messageStringID = R.string.ID_MY_PLACE_WISHLIST_CLEARALL_CONFIRM_MESSAGE;
                break;
            case MODEL_TYPE_SAVED_TRIPS:
                messageStringID = R.string.ID_MY_PLACE_TRIPS_CLEARALL_CONFIRM_MESSAGE;
                break;
            }
            
            // The dialog gets only the model type and message ID, because its OK action goes
            // through the host activity rather than this fragment.
            ClearAllItemsDialog dialog = new ClearAllItemsDialog();
            
            Bundle args = new Bundle();
            args.putSerializable(ClearAllItemsDialog.ARG_MODEL_TYPE, mModelType);
            args.putInt(ClearAllItemsDialog.ARG_MESSAGE_ID, messageStringID);
            
            dialog.setArguments(args);
            
            dialog.show(getActivity().getSupportFragmentManager(), null);
        }
    }
    
    
    /**
     *   MapSafe Sync Receiver.
     */
    private final BroadcastReceiver mMapsafeSyncReceiver =  new BroadcastReceiver() 
    {
        // Runs for the mapsafe sync intent registered in onEngineReady. Under the lock, and only
        // if not destroyed, it restarts the search on the pager's current page so the list
        // reflects the sync.
        @Override
       public void onReceive(Context context, Intent intent)
       {    
            synchronized (mSynchroniser)
            {
                if (mHasBeenDestroyed == false)
                {
                    Logger.v(TAG, "Mapsafe sync update, refresh results");
                    startResultsSearchOnTab(mViewPager.getCurrentItem());
                }
            }
       }
    };	
    
    
	/**
	 * Saves the location into the safe for the model type (for example, the wishlist gives
	 * "Temporary"), using the default search result type and the location's "provider" value with
	 * 0 as default. It then forces the model's search to restart with a cache flush so the list
	 * reloads.
	 */
	private void addItem(MyPlacesModelContainer.ModelType modelType, Location searchResult)
	{	    
        // Save the item to the selected safe (recent places or temporary destination)
        getMainApp().savePlace(getSafeName(modelType),
                               searchResult,
                               DataStore.getDefaultSearchResultType(searchResult),
                               searchResult.valueForKeyAtIndex("provider", 0L),
                               null);
        
        // The model will be causing other events to occur
        MyPlacesBaseModel targetResultsModel = getMainApp().getMyPlacesModelContainer().getModelForType(modelType);
        targetResultsModel.setSearchFocus(null,
                                          MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART,
                                          PersistenceSearchRunner.getCacheFlushModifier(null));
	}
	
	/**
	 * Retains the result and queues a cache modifier on the model's search client that removes the
	 * result from the type's safe inside a transaction. It then forces a restart with a cache
	 * flush. The modifier is queued before the restart is requested.
	 */
	private void deleteItem(final MyPlacesModelContainer.ModelType modelType, final PersistenceSearchResult searchResult)
	{
	    // Retain the search result for use in the model's thread
	    searchResult.retain();
	    
	    MyPlacesBaseModel targetResultsModel = getMainApp().getMyPlacesModelContainer().getModelForType(modelType);
	    targetResultsModel.getSharedState().mSearchClient.enqueueCacheModifier(new PersistenceSearchRunner.ICacheModifier()
	    {
	        @Override
	        public void updateCache(PersistenceItemCache.CacheAccessor resultItemCache)
	        {
	            try
	            {
	                // Need a transaction to remove the results
	                DataStore dataStore = EngineManager.getEngineManager().getDataStore();
	                // endTransaction runs on every path, while accept is reached only when
	                // removeFromSafe returns normally.
	                DataStore.Transaction trans = dataStore.beginTransaction();
	                try
	                {
	                    searchResult.removeFromSafe(trans, getSafeName(modelType));

	                    trans.accept();
	                }
	                finally
	                {
	                    trans.endTransaction();
	                }
	            }
	            finally
	            {
	                // Needed to balance calling retain() above
	                searchResult.release();
	            }
	        }
	    });
	    
        targetResultsModel.setSearchFocus(null,
                                          MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART,
                                          PersistenceSearchRunner.getCacheFlushModifier(null));
	}
    
    /**
     * Queues a cache modifier that empties the type's whole safe in one transaction, then forces
     * the model's search to restart with a cache flush so the list is rebuilt.
     */
    private void clearAllItems(final MyPlacesModelContainer.ModelType modelType)
    {
        MyPlacesBaseModel targetResultsModel = getMainApp().getMyPlacesModelContainer().getModelForType(modelType);
        targetResultsModel.getSharedState().mSearchClient.enqueueCacheModifier(new PersistenceSearchRunner.ICacheModifier()
        {
            @Override
            public void updateCache(PersistenceItemCache.CacheAccessor resultItemCache)
            {
                DataStore dataStore = EngineManager.getEngineManager().getDataStore();
                DataStore.Transaction trans = dataStore.beginTransaction();
                try
                {
                    // Clear the selected safe (recent places or temp destination)
                    dataStore.clearSafe(trans, MyPlacesActivity.getSafeName(modelType));
                    
                    trans.accept();
                }
                finally
                {
                    trans.endTransaction();
                }
            }
        });
        
         targetResultsModel.setSearchFocus(null,
                                          MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART,
                                          PersistenceSearchRunner.getCacheFlushModifier(null));
    }

    /**
     * Uses FOCUS_SET rather than a forced restart, together with a cache flush modifier. A
     * position that has no model does nothing.
     */
    private void startResultsSearchOnTab(int tabPosition)
    {
        MyPlacesBaseModel currentModel = getModelForTab(tabPosition);
        if (currentModel != null)
        {
            currentModel.setSearchFocus(null,
                                        MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET,
                                        PersistenceSearchRunner.getCacheFlushModifier(null));
        }
    }
    
    /**
     * Returns the container's model for tab 0 or 1 and null for any other position. The
     * application's container must be set whenever one of the two tabs is asked for, because the
     * call reads it without a check.
     */
    private MyPlacesBaseModel getModelForTab(int tabPosition)
    {
        MyPlacesBaseModel model = null;
        
        switch (tabPosition)
        {
            case TAB_WISHLIST:
                model = getMainApp().getMyPlacesModelContainer().getModelForType(MyPlacesModelContainer.ModelType.MODEL_TYPE_WISHLIST);
                break;                
            case TAB_RECENT:
                model = getMainApp().getMyPlacesModelContainer().getModelForType(MyPlacesModelContainer.ModelType.MODEL_TYPE_RECENTS);
                break;
        }
        
        return model;
    }

    
    /**
     * Maps a model type to the name of the data store safe that addItem, deleteItem and
     * clearAllItems use. Recents gives "RecentlySelected", wishlist gives "Temporary" and contacts
     * gives "Contacts".
     */
    public static String getSafeName(MyPlacesModelContainer.ModelType modelType)
    {
        String targetSafe = null;
        switch (modelType)
        {
        case MODEL_TYPE_RECENTS:
            targetSafe = "RecentlySelected";
            break;
        case MODEL_TYPE_WISHLIST:
            targetSafe = "Temporary";
            break;
        case MODEL_TYPE_CONTACTS:
            targetSafe = "Contacts";
            break;
        default:
            // Any other type falls back to the recent places safe
            targetSafe = "RecentlySelected";
            break;
        }
        
        return targetSafe;
    }
}
