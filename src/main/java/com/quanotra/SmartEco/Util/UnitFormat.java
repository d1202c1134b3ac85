/*
 * Formats distances and fuel prices for display. Each of the three distance methods builds a
 * DistanceFormatter in the default unit on the engine from EngineManager, reads one piece of text,
 * and releases the formatter in finally. Each call therefore creates and frees its own formatter,
 * even when reading the text throws.
 */
package com.quanotra.SmartEco.Util;

import com.quanotra.AppUtils.Strings.DistanceFormatter;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

public  class UnitFormat {

    public static String stringForDistance(long distance){
        Engine engine = EngineManager.getEngineManager().getEngine();
        final DistanceFormatter distanceFormatter = new DistanceFormatter(
                engine,
                distance,
                DistanceFormatter.DistanceUnit.eDefault);
        try{
            return distanceFormatter.getText();
        }finally {
            distanceFormatter.release();
        }
    }

    public static String stringForDistanceValue(long distance){
        Engine engine = EngineManager.getEngineManager().getEngine();
        final DistanceFormatter distanceFormatter = new DistanceFormatter(
                engine,
                distance,
                DistanceFormatter.DistanceUnit.eDefault);
        try{
            return distanceFormatter.getValueText();
        }finally {
            distanceFormatter.release();
        }
    }

    public static String stringForDistanceUnit(long distance){
        Engine engine = EngineManager.getEngineManager().getEngine();
        final DistanceFormatter distanceFormatter = new DistanceFormatter(
                engine,
                distance,
                DistanceFormatter.DistanceUnit.eDefault);
        try{
            return distanceFormatter.getUnitText(true);
        }finally {
            distanceFormatter.release();
        }
    }

    public static String stringForGasPrice(float price, String pricePrefix){
        String stringPrice;
        // String.format without a locale uses the default locale, so the decimal separator follows
        // the device setting.
        if(pricePrefix == null){
            stringPrice = String.format("%.2f", price);
        }else {
            // A cent prefix, given as "c" in either case or as the cent sign itself, puts the cent
            // sign after a one-decimal value, so 145.9 gives "145.9" followed by the cent sign.
            if(pricePrefix.equalsIgnoreCase("c") || pricePrefix.equals("\u00A2")){
                stringPrice = String.format("%.1f%s", price, "\u00A2");
            }else if(pricePrefix.equalsIgnoreCase("aud") || pricePrefix.equalsIgnoreCase("nzd")){
                //Price is shown in cents
                stringPrice = String.format("%.1f", price*100);
            }else{
                // Any other prefix, such as a currency symbol, is placed before a two-decimal
                // value, so "$" and 1.459 give "$1.46".
                stringPrice = String.format("%s%.2f", pricePrefix, price);
            }

        }

        return stringPrice;
    }
}
