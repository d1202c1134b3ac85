/*
 * Stand-in for AggregateResult of the legacy Mapsafe SDK (not served by any registry): one group of an aggregate item search, its value and how many
 * items share it.
 */
package com.quarerex.mapsafe.api;

public class AggregateResult {
	public enum AggregationMethod {
		LENGTH,
		STARTSWITH,
		UNIQUE
	}

	/** The sort names are the result columns that the aggregate query orders by. */
	public enum AggregationSort {
		value,
		count
	}

	final String mValue;
	final long mCount;

	AggregateResult(String value, long count) {
		mValue = value;
		mCount = count;
	}
}
