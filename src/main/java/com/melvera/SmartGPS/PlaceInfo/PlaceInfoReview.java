/*
 * Holds one place review in public fields and builds lists of reviews from a key/value location
 * record. parseLocationInfo reads every value stored under the key reviews, parses each one as a
 * separate XML document through PlaceInfoReviewsXMLHandler, and joins the results in order.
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

public class PlaceInfoReview 
{
	private static final String TAG = "PlaceInfoReview";
	
    public String mID;
    public String mType;
    public String mTypeName;
    public String mUserName;
    public String mUserPhotoURL;
    public String mText;
    public String mURL;
    /**
     * Stays -1 when no rating tag is parsed.
     */
    public int mRating = -1;
    public Date mCreateTime;
	
	static List<PlaceInfoReview> parseLocationInfo(IKeyValuePairs location)
	{
		List<PlaceInfoReview> reviewsList;
		// A null record gives null; any other record gives a list, which is empty when there is no
		// reviews key.
		if (location == null) {
			Logger.e(TAG, "Can't parse null object");
			reviewsList = null;
		}
		else {
			reviewsList = new ArrayList<PlaceInfoReview>();
			if (location.doesKeyExist("reviews")) {
				// parse xml data
				long reviews_count = location.numberOfValuesForKey("reviews");
				for (long i = 0; i < reviews_count; i++) {
					String reviews_xml = location.valueForKeyAtIndex("reviews", i);
					reviewsList.addAll(parseXMLDataInfo(reviews_xml));
				}
			}
		}
		
		return reviewsList;
	}
	
	private static List<PlaceInfoReview> parseXMLDataInfo(String xml_data)
	{
		List<PlaceInfoReview> reviewsList = new ArrayList<PlaceInfoReview>();
		try{
			ByteArrayInputStream is = new ByteArrayInputStream(xml_data.getBytes("UTF-8"));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// keep external entities out of the parsed data
			try {
				// Turning off external entities stops the parser from loading outside content;
				// parsers that reject these features still parse.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// parser does not support these features
			}
			SAXParser saxParser = spf.newSAXParser();
			
			// create the handler
			PlaceInfoReviewsXMLHandler handler = new PlaceInfoReviewsXMLHandler(reviewsList);
			
			// Parse the XML
			saxParser.parse(is, handler);
			is.close();
		}catch(Exception e){
			// Any failure, including a bad rating number thrown from the handler, is printed and
			// ignored, so the result keeps only the reviews finished before the failure.
			e.printStackTrace();
		}
		
		return reviewsList;
	}
}
