package com.quanotra.EML.RedBoxManager;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.SearchHandle;

import java.util.List;

//-------------------------------------------------------------------------------------------------
/**
 * Native-backed access to kiosk searches and top-twenty lists.
 */
public final class RedBoxManager {


	/**
	 * Native handle; assigned only by the private constructor.
	 */
	private int mNativeID;


	static {
		initIDs();
	}

	private static native void initIDs();  /* this is called from Java static setup. */


	/**
	 * Private: instances are created from native code, not by Java callers.
	 */
	private
	RedBoxManager(int nativeID) {
		mNativeID = nativeID;
	}


	public native void getTopTwenty(List<MutableKeyValuePairs> kvpList);
	/**
	 * Equality is decided in native code; use this rather than == to compare.
	 */
	public native boolean isSameAs(RedBoxManager redBoxManager);

	/**
	 * Create a search for kiosks near the position defined by \a mp.
	 * @param mp the position to search around.
	 * @param keyword A string that specifies the type of kiosks to search on.
	 * @return The new search object.
	 */
	public native SearchHandle createNearbySearchForKiosks(GeographicCoord mp, 
        String keyword);

}
