/*
 * Stand-in for _Utils of the legacy Mapsafe SDK (not served by any registry): makes the unique ids of new entities.
 */
package com.quarerex.mapsafe.api;

import java.util.UUID;

class _Utils {
	static String generateUUID() {
		return UUID.randomUUID().toString();
	}
}
