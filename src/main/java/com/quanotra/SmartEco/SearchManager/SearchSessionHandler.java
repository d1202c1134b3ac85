/*
 * Keeps one shared engine search session of a fixed kind (address, POI or keyword) and hands it to
 * search handlers, tracking them in a list that serves as a reference count. The session is
 * created lazily on the first getSession call, using the target location or the current location.
 * It is released when the last handler lets go, unless the keep flag is set. For POI sessions, a
 * change of map image type discards the session and all registrations so the next request builds a
 * fresh one.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.LocationUtils;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class SearchSessionHandler {
	/**
	 * Null until the first successful getSession. Adding does not check for duplicates, so a
	 * handler that gets the session twice must release it twice before the count reaches zero.
	 */
	private List<BaseSearchHandler> mSearchHandlerList;
    private final SessionType mSessionType;
    private final Engine mEngine;
    /**
     * Applied to every session this handler creates.
     */
    private final boolean mIsRestrictedToCountryOfOrigin;
    
    private String mMapImageType;
    private GeographicCoord mTargetLocation;
    /**
     * Set only by setMapImageType and cleared by getPOISession once it has rebuilt the session.
     */
    private boolean mMapImageTypeChanged;
    /**
     * When true, the session survives with zero registered handlers.
     */
    private boolean mKeepSession;

    /**
     * Null until created and again after releaseSession, which makes the next request build a new
     * one.
     */
    private SearchSession mSearchSession;
    private String TAG = "SearchSessionHandler";

    public SearchSessionHandler(SessionType sessionType, Engine engine, 
    								boolean isRestrictedToCountryOfOrigin) {
    	mSessionType = sessionType;
    	mEngine = engine;
    	mIsRestrictedToCountryOfOrigin = isRestrictedToCountryOfOrigin;
	}
    
    /**
     * Drops the session and forgets every handler regardless of the keep flag.
     */
    public void release() {
        releaseSession();
        releaseSearchHanlderList();
    }
    
    public enum SessionType {
    	ADDRESS_SESSION,
    	POI_SESSION,
    	KEYWORD_SESSION
    }

    public synchronized void setMapImageType(String mapImageType) {
        // Null-safe comparison: setting "a" twice, or null twice, leaves the changed flag
        // untouched.
        if (mMapImageType == null ? mapImageType != null : !mMapImageType.equals(mapImageType)) {
            mMapImageType = mapImageType;
            mMapImageTypeChanged = true;
        }
    }

    /**
     * Only sessions created later use this; an existing session is reused without checking the
     * location.
     */
    public void setTargetLocation(GeographicCoord targetLocation) {
        if (targetLocation == null) {
            // target location default to current location
            mTargetLocation = LocationUtils.getCurrentGeographicCoord();
        } else {
            mTargetLocation = targetLocation;
        }
    }

    /**
     * Returns null when the handler is null or no session could be built because the engine had no
     * search factory.
     */
    public SearchSession getSession(BaseSearchHandler searchHandler) {
        SearchSession result = null;
        if (searchHandler != null) {
	        
	        // The getter results are ignored; the field they fill is checked below.
	        switch (mSessionType) {
			case ADDRESS_SESSION:
				getAddressSession();
				break;
			case POI_SESSION:
				getPOISession();
				break;
			// Keyword falls through to default, which only breaks.
			case KEYWORD_SESSION:
				getKeywordSession();
			default:
				break;
			}
			
			if (mSearchSession == null) {
				Logger.e(TAG, mSessionType + " getSession Failed");
			} else {
				if (mSearchHandlerList == null) {
					mSearchHandlerList = new ArrayList<BaseSearchHandler>();
				}
				mSearchHandlerList.add(searchHandler);
				Logger.i(TAG, mSessionType + " getSession(" + mSearchHandlerList.size() + ")");
				result = mSearchSession;
			}
        }
        
        return result;
    }
    
    public void releaseSession(BaseSearchHandler searchHandler) {
        if (searchHandler != null && mSearchHandlerList != null && 
        		mSearchHandlerList.contains(searchHandler)) {
        	mSearchHandlerList.remove(searchHandler);
        	Logger.i(TAG, mSessionType + " releaseSession(" + mSearchHandlerList.size() + ")");
        	// With three handlers registered, the third release empties the list and frees the
        	// session, unless keep is on.
        	if (!mKeepSession && mSearchHandlerList.size() == 0) {
        		releaseSession();
        	}
        }
    }
    
    public void setKeepSession(boolean keep) {
		mKeepSession = keep;
		Logger.i(TAG, mSessionType + " setKeepSession(" + mKeepSession + ")");
		// A null list (never registered, or already released) does nothing here.
		if (!mKeepSession && mSearchHandlerList != null && mSearchHandlerList.size() == 0) {
    		releaseSession();
    	}
    }
    
    private synchronized SearchSession getAddressSession() {
        if (mSearchSession == null) {
        	SearchFactory searchFactory = mEngine.getSearchFactory();
	    	if (searchFactory != null) {
	    		// Falls back to the current location when no target was ever set.
	    		if (mTargetLocation == null) {
	                mTargetLocation = LocationUtils.getCurrentGeographicCoord();
	            }
	            mSearchSession = searchFactory.createSearchSessionAddress(mTargetLocation);
	            mSearchSession.setIsRestrictedToCountryOfOrigin(mIsRestrictedToCountryOfOrigin);
	    	}
        }
        return mSearchSession;
    }
    
    private synchronized SearchSession getPOISession() {
        // Dropping the list means handlers registered earlier are no longer counted; their later
        // releaseSession calls find nothing to remove.
        if (mMapImageTypeChanged) {
            releaseSession();
            releaseSearchHanlderList();
            mMapImageTypeChanged = false;
        }
        
        if (mSearchSession == null) {
        	SearchFactory searchFactory = mEngine.getSearchFactory();
	    	if (searchFactory != null) {
	    		if (mTargetLocation == null) {
	                mTargetLocation = LocationUtils.getCurrentGeographicCoord();
	            }
	            // The image type may still be null if it was never set.
	            mSearchSession = searchFactory.createSearchSessionPOI(mTargetLocation, mMapImageType);
	            mSearchSession.setIsRestrictedToCountryOfOrigin(mIsRestrictedToCountryOfOrigin);
	    	}
        }
        return mSearchSession;
    }
    
    private synchronized SearchSession getKeywordSession() {
    	if (mSearchSession == null) {
			SearchFactory searchFactory = mEngine.getSearchFactory();
			if (searchFactory != null) {
				if (mTargetLocation == null) {
					mTargetLocation = LocationUtils.getCurrentGeographicCoord();
				}
				mSearchSession = searchFactory.createSearchSessionKeyword(mTargetLocation);
				mSearchSession.setIsRestrictedToCountryOfOrigin(mIsRestrictedToCountryOfOrigin);
			}
		}
    	return mSearchSession;
    }

    private synchronized void releaseSession() {
        if (mSearchSession != null) {
            mSearchSession.release();
            mSearchSession = null;
        }
        Logger.i(TAG, mSessionType + " releaseSession():" + mSearchSession);
    }
    
    private void releaseSearchHanlderList() {
        if (mSearchHandlerList != null) {
        	mSearchHandlerList.clear();
        	mSearchHandlerList = null;
        }
    }
}
