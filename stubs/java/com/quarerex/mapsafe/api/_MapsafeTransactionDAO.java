/*
 * Stand-in for _MapsafeTransactionDAO of the legacy Mapsafe SDK (not served by any registry): transactions on the cache database.
 */
package com.quarerex.mapsafe.api;

interface _MapsafeTransactionDAO {
	void startTransaction();

	void commitTransaction();

	void rollbackTransaction();
}
