/*
 * Helpers for search data points: recomputing each point's distance from the latest device
 * position, formatting a gas price string from its price unit, and copying a string map into a
 * key-value pair set.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableKeyValuePairs;

import java.util.HashMap;

public class LocalDataPointUtils {
    public static final String DEFAULT_PRICE_UNIT  = "$";
    
  
    /**
     * Every distance is left untouched when the most recent position is invalid; each list entry
     * must be a SearchDataPoint or the cast fails.
     */
    public static void updateDistances(Engine engine, LocalDataPointManager.LocalDataPointList list) {

        MovingPos location = engine.getLocationProvider().getMostRecentPos();
        
        if(location.isValid()) {
            LocationResolver resolver = engine.getLocationResolver();
            for(int i = 0; i < list.size(); ++i) {
                 
                SearchDataPoint pnt = (SearchDataPoint)list.getNonRetained(i);
                pnt.updateDistance(resolver.calcDistance(pnt.getPosition(), location.mGeographicCoord));
            }
        }
    }
    
    /**
     * Returns null for points whose preferred type is not GASBUDDY. Example with price 1.499: unit
     * "c" or the escaped symbol gives 1.5 followed by that symbol, "aud" or "nzd" gives 149.9 with
     * no unit, and "$" gives $1.50.
     */
    public  static String formatGasPrice(SearchDataPoint data) {

        String res = null;

        if (data.getPreferredDataPointType() != LocalDataPointManager.PointType.GASBUDDY) return res;

        float price     = data.getPrice();

        String priceUnit = data.getPriceUnit(DEFAULT_PRICE_UNIT);

        if (priceUnit ==  null) {
            res = String.format("%.2f", price);
        }
        else if(priceUnit.equalsIgnoreCase("c") ||  priceUnit.equals("\u00A2")) {
            res = (String.format("%.1f%s", (float) price, "\u00A2"));
        }

        else if(priceUnit.equalsIgnoreCase("aud") || priceUnit.equalsIgnoreCase("nzd")) {

            // AUD
            res = (String.format("%.1f", 100 * price));
        }

        else {
            // $
            // OTHER CURRENCY
            res = (String.format("%s%.2f", priceUnit, price));
        }
        return res;
    }
    
    
    /**
     * Each entry is added with its value first and its key second, in the map's unspecified
     * iteration order, and the same kvp is returned.
     */
    public static   MutableKeyValuePairs convertMap(MutableKeyValuePairs kvp,  HashMap<String, String> map) {
        
        for(String key :  map.keySet()) {
            
            kvp.addValueForKey(map.get(key), key);
        }
        
        return kvp;                
    }
}
