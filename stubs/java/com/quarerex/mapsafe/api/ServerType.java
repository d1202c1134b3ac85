/*
 * Stand-in for ServerType of the legacy Mapsafe SDK (not served by any registry): the Mapsafe server a Mapsafe instance syncs with.
 */
package com.quarerex.mapsafe.api;

public enum ServerType {
	Production,
	Staging,
	QAStaging,
	QALocal
}
