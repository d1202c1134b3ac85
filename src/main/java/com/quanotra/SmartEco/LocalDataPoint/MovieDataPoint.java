/*
 * Wraps one movie's key/value record as a local data point and builds reservation links and
 * resolvable locations from it. The record is retained on construction, and retain and release on
 * the point act directly on that record's count. Each field getter reads the first value stored
 * under a fixed key. getLocation merges a kiosk location's attributes with this movie's title and
 * reservation link. Two flags record whether the movie has been displayed on the aggregated square
 * and on the normal square.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.SmartEco.EngineManager.EngineManager;

/**
 * Representation of a Movie Key/Value set from RedBox
 */
public class MovieDataPoint implements LocalDataPointManager.LocalDataPoint
{
    /**
     * Shared movie record; the point holds one reference taken in the constructor, plus any taken
     * later through retain.
     */
    private final MutableKeyValuePairs mMovie;
    /**
     * Both flags start false and, within this class, only ever become true, because
     * setShownOnSquare has no way to clear them.
     */
    private boolean mShownOnAggregatedSquare;
    private boolean mShownOnNormalSquare;
    
    /**
     * Reads the aggregated flag when aggregatedSquare is true, otherwise the normal one.
     */
    public boolean hasBeenShownOnSquare(boolean aggregatedSquare)
    {
        return aggregatedSquare ? mShownOnAggregatedSquare : mShownOnNormalSquare;
    }

    public void setShownOnSquare(boolean aggregatedSquare)
    {
        if(aggregatedSquare)
        {
            mShownOnAggregatedSquare = true;
        }
        else
        {
            mShownOnNormalSquare = true;
        }
    }
    
    public MovieDataPoint(MutableKeyValuePairs movie, IAppLocaliser appLocaliser)
    {
        // The caller keeps its own reference to movie; the retain below adds one that a matching
        // release call gives back.
        mMovie = movie;
        mMovie.retain();
    }

    public String getReserveMovieUrl(String storeId)
    {
        // The base address is looked up on every call rather than cached.
        String redboxURL = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.RedboxServer);

        // Both ids are lower-cased before joining. For example, productId "AB12" and store id "X9"
        // give the base URL followed by "/externalcart?titleID=ab12&StoreGUID=x9". A null storeId
        // throws NullPointerException from toLowerCase.
        return redboxURL + "/externalcart?titleID=" + getMovieId().toLowerCase() + "&StoreGUID=" + storeId.toLowerCase();
    }

    public Location getLocation(Location kioskResult)
    {
        LocationResolver locationResolver = EngineManager.getEngineManager().getEngine().getLocationResolver();
        
        // Temporary attribute set that becomes the new location's attributes; it is released once
        // the location is built.
        MutableKeyValuePairs kvps = MutableKeyValuePairs.create();
        
        // First transfer all but the title, the url and the urltype
        for(int index = 0;index < kioskResult.numberOfKeys();index++)
        {
            String key = kioskResult.keyForIndex(index);
            // Only the first value of each remaining key is copied, so a key holding several
            // values keeps just index 0.
            if(!key.equals("title") && !key.equals("url") && !key.equals("urltype"))
            {
                kvps.addValueForKey(kioskResult.valueForKeyAtIndex(key, 0), key);
            }
        }
        
        // The movie's title is read from key "Title" but written here under lower-case "title",
        // the same key filtered out above.
        kvps.addValueForKey(getTitle(), "title");
        // The kiosk's provider_id is used as the store id in the reservation link, which ties this
        // movie to that kiosk.
        kvps.addValueForKey(getReserveMovieUrl(kioskResult.valueForKeyAtIndex("provider_id", 0)), "url");
        kvps.addValueForKey("checkin", "urltype");
        
        // Position and address come unchanged from the kiosk result; only the attribute set
        // differs.
        Location location = locationResolver.createNetworkLocation(kioskResult.getPosition(), kioskResult.getAddressComponents(), kvps);
        // Released only after createNetworkLocation has received kvps, which ends this method's
        // own reference.
        kvps.release();
        
        return location;
    }

    @Override
    public LocalDataPointManager.PointType getDataPointType()
    {
        return LocalDataPointManager.PointType.MOVIE;
    }

    @Override
    public GeographicCoord getPosition()
    {
        // Movies carry no coordinates of their own, so every point reports (0.0, 0.0). A real
        // position comes only through getLocation with a kiosk location.
        return new GeographicCoord(0.0,0.0);
    }

    @Override
    public boolean isSameAs(LocalDataPointManager.LocalDataPoint other)
    {
        // Any other point type compares unequal. Two movie points are equal when their records
        // match under MutableKeyValuePairs.isSameAs.
        return !(other instanceof MovieDataPoint) ? false : isSameEvent( (MovieDataPoint)other);
    }

    @Override
    public void retain()
    {
        // Forwards to the record, so the point's reference count is the record's count.
        mMovie.retain();
    }

    @Override
    public void release()
    {
        mMovie.release();
    }

    @Override
    public void logRefCount()
    {
    }

    private boolean isSameEvent(MovieDataPoint other)
    {
        return mMovie.isSameAs(other.mMovie);
    }

    public MutableKeyValuePairs getMovie()
    {
        return mMovie;
    }

    public String getValueForKey(String key)
    {
        // Returns the first value stored under key. The getters below wrap this with fixed key
        // names, whose case must match the record exactly.
        return mMovie.valueForKeyAtIndex(key, 0);
    }
    
    public boolean hasKey(String key)
    {
        return mMovie.doesKeyExist(key);
    }

    public String getProviderName()
    {
        return getValueForKey("provider");
    }

    public String getMovieId()
    {
        return getValueForKey("productId");
    }

    public String getTitle()
    {
        return getValueForKey("Title");
    }

    public String getThumbNailURL()
    {
        return getValueForKey("BoxArtImages_Thumb");
    }

    public String getImageURL()
    {
        return getValueForKey("BoxArtImages_Full");
    }

    public String getShortSynopsis()
    {
        return getValueForKey("SynopsisShort");
    }

    public String getGenres()
    {
        return getValueForKey("Genres");
    }

    public String getActors()
    {
        return getValueForKey("Actors");
    }

    public String getDirectors()
    {
        return  getValueForKey("Directors");
    }

    public String getShortRating()
    {
        return getValueForKey("MPAARating");
    }

    public String getFormat()
    {
        return getValueForKey("format");
    }
}
