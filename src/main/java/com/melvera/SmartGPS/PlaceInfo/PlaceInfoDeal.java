/*
 * Turns the values stored under a location's "deals" key into PlaceInfoDeal objects.
 * parseLocationInfo treats each value as a separate XML document and passes it to parseDealXML,
 * which runs a SAX parse with PlaceInfoDealsXMLHandler writing into a list that the method then
 * returns. Parse failures are caught inside parseDealXML and never reach the caller.
 */
package com.melvera.SmartGPS.PlaceInfo;

import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.SmartEco.Util.Logger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class PlaceInfoDeal {
    
    private static final String TAG = "PlaceInfoDeal";
    
    /**
     * Because this inner class is not static, each DealOptionInfo instance needs an enclosing
     * PlaceInfoDeal to be created.
     */
    public class DealOptionInfo
    {
        public String mName;
        public String mTitle;
        public int mPrice = 0;
        public String mPriceFormatted;
        public int mOriginalPrice = 0;
        public String mOriginalPriceFormatted;
        public boolean mIsQuantityLimited = false;
        public int mRemainCount = -1;
        public String mPurchaseURL;
    }
    
    public String mID;
    public Date mStartTime;
    public Date mExpireTime;
    public String mTitle;
    public String mName;
    public String mDescription;
    public String mImageURL;
    public String mType;
    public String mCurrency;
    
    public String mURL;
    
    public ArrayList<DealOptionInfo> mDealOptList;    
    
    public static List<PlaceInfoDeal> parseLocationInfo(IKeyValuePairs location)
    {
        // A null location yields null, while a non-null location without a "deals" key yields an
        // empty list, so callers must handle both.
        List<PlaceInfoDeal> dealsList = null;
        
        if (null == location)
        {
            Logger.e(TAG, "Can't parse null object");
        }
        else
        {
            dealsList = new ArrayList<PlaceInfoDeal>();
            
            if (location.doesKeyExist("deals"))
            {
                long deals_count = location.numberOfValuesForKey("deals");
                
                // Each index holds its own XML document, and their deals are appended in index
                // order; for example, values parsing to 3 and 2 deals give a list of 5.
                for (long i = 0; i < deals_count; i ++)
                {
                    String deals_xml = location.valueForKeyAtIndex("deals", i);
                    
                    dealsList.addAll(parseDealXML(deals_xml));
                }
            }
        }
        
        return dealsList;
    }
    
    private static List<PlaceInfoDeal> parseDealXML(final String xml_data)
    {
        List<PlaceInfoDeal> dealsList = new ArrayList<PlaceInfoDeal>();

        // Any exception, including a NullPointerException from a null xml_data or a malformed
        // document, is printed rather than thrown, so the list is returned as it stood when the
        // exception occurred.
        try
        {
            // Encode as UTF-8, the parser's default when the XML declares no encoding.
            ByteArrayInputStream is = new ByteArrayInputStream(xml_data.getBytes("UTF-8"));
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Do not resolve external entities in the deal data
            try
            {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception e)
            {
                // Feature not supported by this parser
            }
            SAXParser saxParser = spf.newSAXParser();
            PlaceInfoDealsXMLHandler handler = new PlaceInfoDealsXMLHandler(dealsList);
            saxParser.parse(is,handler);
            is.close();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        return dealsList;
    }
}
