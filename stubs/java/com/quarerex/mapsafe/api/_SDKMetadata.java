/*
 * Stand-in for _SDKMetadata of the legacy Mapsafe SDK (not served by any registry): the id of the open cache database.
 */
package com.quarerex.mapsafe.api;

class _SDKMetadata {
	static String databaseId = null;
}
