/*
 * Adapts a mapsafe Geometry to StorageGeometry by timing the delegated WKT get and set calls. The
 * transaction is not passed on.
 */
package com.quanotra.SmartEco.Persistence.ProfiledMapSafe;

import com.quarerex.mapsafe.api.Geometry;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageGeometry;

class ProfiledMapSafeGeometry extends ProfiledBase
	implements StorageGeometry {
	/**
	 * These indices must match the positions in INDEX_NAMES.
	 */
	private static final int PROFILESCOPE_GETWKT = 0;
	private static final int PROFILESCOPE_SETWKT = 1;
	private static String[] INDEX_NAMES = new String[]{"getWkt", "setWkt"};

	Geometry mWrappedObject;

	ProfiledMapSafeGeometry(Geometry srcVal) {
		super(INDEX_NAMES);
		mWrappedObject = srcVal;
	}

    @Override
    public String getWkt() {
		beginBlock(PROFILESCOPE_GETWKT);
		String retVal = mWrappedObject.getWkt();
		endBlock();
		return retVal;
    }

	@Override
    public void setWkt(DataStore.Transaction transaction, String wkt) {
		beginBlock(PROFILESCOPE_SETWKT);
		mWrappedObject.setWkt(wkt);
		endBlock();
    }
}
