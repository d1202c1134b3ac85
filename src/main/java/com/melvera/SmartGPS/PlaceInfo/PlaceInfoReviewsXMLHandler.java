/*
 * Parses review XML with SAX into PlaceInfoReview objects and appends each finished review to the
 * list passed in. A review start tag creates the object, and characters collects the text since
 * the latest start tag. Every end tag inside an open review sets the matching field. The closing
 * review tag adds the object to the list and clears it, so tags outside a review are ignored.
 */
package com.melvera.SmartGPS.PlaceInfo;

import com.quanotra.SmartEco.Util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PlaceInfoReviewsXMLHandler extends DefaultHandler
{
    private static final String TAG = "PlaceInfoReviewsXMLHandler";
    private static final String TAG_REVIEW = "review";
    private static final String REVIEW_TAG_ID = "id";
    private static final String REVIEW_TAG_TYPE = "type";
    private static final String REVIEW_TAG_TYPENAME = "type_name";
    private static final String REVIEW_TAG_USERNAME = "user_name";
    private static final String REVIEW_TAG_USERPHOTO = "user_photo";
    private static final String REVIEW_TAG_TEXT = "text";
    private static final String REVIEW_TAG_URL = "url";
    private static final String REVIEW_TAG_RATING = "rating";
    private static final String REVIEW_TAG_CREATEDTIME = "created_at";

    /**
     * Owned by the caller; reviews are appended in document order, each one only when its closing
     * tag is seen.
     */
    private final List<PlaceInfoReview> mReviewsList;
    private PlaceInfoReview mNewReviewInfo;
    
    /**
     * Text gathered since the last start tag, kept across several characters callbacks.
     */
    private String mTagValue = "";
	
	public PlaceInfoReviewsXMLHandler(List<PlaceInfoReview> ReviewsList)
	{
		super();
		mReviewsList = ReviewsList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException 
	{
		// Clearing here keeps one element's text from mixing into the next element's value.
		mTagValue = "";
		
		// A new review start replaces any unfinished review without adding it to the list.
		if (qName.equals(TAG_REVIEW)) {
			mNewReviewInfo = new PlaceInfoReview();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		if (mNewReviewInfo != null) {
			processReviewInfoTags(qName);
		}
	}

	public void characters(char ch[], int start, int length) 
    throws SAXException 
    {
		String content = new String(ch, start, length);
		// SAX may split text into several chunks, so they are joined here.
		mTagValue += content;
    }
	
	//
    // Internal functions
    //
	private Date convertStrToDate(String dateStr)
	{
		// Uses the pattern yyyy-MM-dd HH:mm:ss; for null or non-matching text it prints the stack
		// trace and returns null.
		Date ret_date = null;
		if (dateStr != null) {
			try{
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				ret_date = df.parse(dateStr);
			}catch(Exception e)	{
				e.printStackTrace();
			}	
		}
		return ret_date;
	}
	
	private String trimTagValue(String tagValue)
	{
		String ret_str = null;
		if (tagValue != null ) {
			ret_str = tagValue;
			// Removes one pair of enclosing double quotes; text with only one quote is left
			// unchanged.
			if (ret_str.startsWith("\"") && ret_str.endsWith("\"")) {
				// remove '"'
				ret_str = ret_str.substring(1, ret_str.lastIndexOf('"'));
			}
		}
		return ret_str;
	}
	
	private void processReviewInfoTags(String tagName)
	{
		if (mNewReviewInfo == null) {
			Logger.e(TAG, "Review Info object not yet created");
			return;
		}
		
		// Quote stripping is applied before any field is set, including rating and created_at.
		mTagValue = trimTagValue(mTagValue);
		if (tagName.equals(TAG_REVIEW)) {
			mReviewsList.add(mNewReviewInfo);
			mNewReviewInfo = null;
		}
		else if (tagName.equals(REVIEW_TAG_ID)) {
			mNewReviewInfo.mID = mTagValue;
		}
		else if (tagName.equals(REVIEW_TAG_TYPE)) {
			mNewReviewInfo.mType = mTagValue;
		}
		else if (tagName.equals(REVIEW_TAG_TYPENAME)) {
			mNewReviewInfo.mTypeName = mTagValue;
		}
		else if (tagName.equals(REVIEW_TAG_USERNAME)) {
			mNewReviewInfo.mUserName = mTagValue;
		}
		else if (tagName.equals(REVIEW_TAG_USERPHOTO)) {
			mNewReviewInfo.mUserPhotoURL = mTagValue;
		}
		else if (tagName.equals(REVIEW_TAG_TEXT)) {
			// Replacing "\r\n" first turns each Windows line break into one space rather than two,
			// e.g. a, CR, LF, b becomes "a b".
			mTagValue = mTagValue.replace("\r\n", " ");
			mTagValue = mTagValue.replace("\r", " ");
			mTagValue = mTagValue.replace("\n", " ");
			
			mNewReviewInfo.mText = mTagValue;
		}
		else if (tagName.equals(REVIEW_TAG_URL)) {
			mNewReviewInfo.mURL = mTagValue;
		}
		else if (tagName.equals(REVIEW_TAG_RATING)) {
			// Blank or non-numeric text throws NumberFormatException, which ends the parse.
			mNewReviewInfo.mRating = Integer.parseInt(mTagValue);
		}
		else if (tagName.equals(REVIEW_TAG_CREATEDTIME)) {
			mNewReviewInfo.mCreateTime = convertStrToDate(mTagValue);
		}
	}
}
