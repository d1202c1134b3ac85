package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.Util.Logger;

/**
 * This class represents a search connection - a connection to the process of searching.  Only the
 * connection ID is parcelled; a parcelled connection is reattached to the search hub by opening it.
 */
public class SearchConnection implements Parcelable {
	
	/**
	 * Only the ID travels through the parcel. The result stays unattached until openConnection()
	 * is called.
	 */
	public static final Parcelable.Creator<SearchConnection> CREATOR = new Parcelable.Creator<SearchConnection>() {
		@Override
		public SearchConnection createFromParcel(Parcel in) {
			int connectionID = in.readInt();
			return new SearchConnection(connectionID);
		}
		
		@Override
		public SearchConnection[] newArray(int size) {
			return new SearchConnection[size];
		}
	};
	
	private final int mConnectionID;
	private SearchHub.ConnectionImpl mConnectionInterface;
	
	/**
	 * An unattached handle. The getters return null until openConnection() succeeds.
	 */
	SearchConnection(int connectionID) {
		mConnectionID = connectionID;
	}
	
	SearchConnection(SearchHub.ConnectionImpl connectionInterface) {
		mConnectionInterface = connectionInterface;
		mConnectionID = connectionInterface.getConnectionID();
	}
	
	protected SearchHub.ConnectionImpl getConnectionInterface() {
		return mConnectionInterface;
	}
	
	/**
	 * Attaches to the connection in the search hub, if not already attached.
	 */
	public void openConnection() {
		if(mConnectionInterface == null) {
			// attachToConnection() takes its own reference. It returns null if the ID was already
			// destroyed, which leaves this handle unattached.
			mConnectionInterface = SearchHub.getSharedInstance().attachToConnection(mConnectionID);
		}
	}
	
	/**
	 * Releases this reference to the connection.  Call this when the connection is no longer needed.
	 */
	public void closeConnection() {
		if(mConnectionInterface != null) {
			SearchHub.ConnectionImpl connectionInterface = mConnectionInterface;
			// Clear the field before releasing. release() can destroy the connection, and a second
			// close during that must do nothing.
			mConnectionInterface = null;
			connectionInterface.release();
		}
		mConnectionInterface = null;
	}
	
	/**
	 * Returns null instead of throwing when unattached or of the wrong type, so callers must check
	 * for null.
	 */
	public IAddressSearchConnection getAddressSearchConnection() {
		IAddressSearchConnection connection;
		if(mConnectionInterface == null) {
			Logger.e("SearchConnection", "Tried to request an address search connection from an unconnected connection.");
			connection = null;
		} else {
			try {
				connection = (IAddressSearchConnection) mConnectionInterface;
			} catch(ClassCastException e) {
				Logger.e("SearchConnection", "Tried to request an address search connection from something that doesn't support it.", e);
				connection = null;
			}
		}
		return connection;
	}
	
	public IPOISearchConnection getPOISearchConnection() {
		IPOISearchConnection connection;
		if(mConnectionInterface == null) {
			Logger.e("SearchConnection", "Tried to request a POI search connection from an unconnected connection.");
			connection = null;
		} else {
			try {
				connection = (IPOISearchConnection) mConnectionInterface;
			} catch(ClassCastException e) {
				Logger.e("SearchConnection", "Tried to request a POI search connection from something that doesn't support it.", e);
				connection = null;
			}
		}
		return connection;
	}
	
	public IKeywordSearchConnection getKeywordSearchConnection() {
		IKeywordSearchConnection connection;
		if(mConnectionInterface == null) {
			Logger.e("SearchConnection", "Tried to request a Keyword search connection from an unconnected connection.");
			connection = null;
		} else {
			try {
				connection = (IKeywordSearchConnection) mConnectionInterface;
			} catch(ClassCastException e) {
				Logger.e("SearchConnection", "Tried to request a Keyword search connection from something that doesn't support it.", e);
				connection = null;
			}
		}
		return connection;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Must stay in step with createFromParcel, which reads exactly one int. No reference is
		// carried, so the receiver must open and close on its own.
		out.writeInt(mConnectionID);
	}
	
	/**
	 * A listener for the results (or incremental results) of a search.
	 */
	public interface ISearchResultListener {
		
		/**
		 * Callback that fires when search progress or results are available.
		 */
		public void onResultsReady(SearchProgress searchProgress, float searchRadiusKilometers, SearchResultList results);
	}
}
