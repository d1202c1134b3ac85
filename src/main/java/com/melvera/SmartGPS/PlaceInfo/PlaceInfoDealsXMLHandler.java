/*
 * Parses a deals XML document with SAX into PlaceInfoDeal objects and appends them to a list the
 * caller supplies. startElement clears the text buffer and opens a new deal, its options list or
 * one option, depending on nesting. characters collects element text. endElement sends each
 * closing tag to the option handler while an options list is open, and to the deal handler
 * otherwise. The three in-progress fields act as a nesting stack: a closing option adds the option
 * to the list, a closing options attaches the list to the deal, and a closing deal adds the deal
 * to the output list.
 */
package com.melvera.SmartGPS.PlaceInfo;

import com.quanotra.SmartEco.Util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PlaceInfoDealsXMLHandler extends DefaultHandler
{
    private static final String TAG = "PlaceInfoDealsXMLHandler";
    private static final String TAG_DEAL_OPTIONS = "options";
    private static final String TAG_DEAL_OPTION = "option";
    private static final String TAG_DEAL = "deal";
    private static final String DEAL_TAG_ID = "id";
    private static final String DEAL_TAG_TYPE = "type";
    private static final String DEAL_TAG_NAME = "name";
    private static final String DEAL_TAG_TITLE = "title";
    private static final String DEAL_TAG_URL = "url";
    private static final String DEAL_TAG_IMAGEURL = "image_url";
    private static final String DEAL_TAG_DESCRIPTION = "description";
    private static final String DEAL_TAG_CURRENCY = "currency";
    private static final String DEAL_TAG_STARTTIME = "start_time";
    private static final String DEAL_TAG_EXPIRETIME = "exp_time";
    
    /**
     * Option child tags reuse the names name and title from deal child tags; which object they
     * fill depends only on whether an options list is open when the end tag arrives.
     */
    private static final String DEALOPT_TAG_NAME = "name";
    private static final String DEALOPT_TAG_TITLE = "title";
    private static final String DEALOPT_TAG_PURCHASEURL = "purchase_url";
    private static final String DEALOPT_TAG_QUANTITY_LIMITED = "is_quantity_limited";
    private static final String DEALOPT_TAG_REMAIN_COUNT = "remaining_count";
    private static final String DEALOPT_TAG_PRICE = "price";
    private static final String DEALOPT_TAG_PRICE_FORMATTED = "formatted_price";
    private static final String DEALOPT_TAG_ORIGINAL_PRICE = "original_price";
    private static final String DEALOPT_TAG_ORIGINAL_PRICE_FORMATTED = "formatted_original_price";


    /**
     * Owned by the caller; finished deals are appended in document order.
     */
    private final List<PlaceInfoDeal> mDealsList;
    private PlaceInfoDeal mNewDealInfo;
    private ArrayList<PlaceInfoDeal.DealOptionInfo> mNewDealOptList;
    private PlaceInfoDeal.DealOptionInfo mNewDealOptInfo;
    
    /**
     * Text gathered since the most recent start tag, so at a parent's end tag it holds only the
     * text after its last child.
     */
    private String mTagValue = "";
	
	public PlaceInfoDealsXMLHandler(List<PlaceInfoDeal> DealsList)
	{
		super();
		mDealsList = DealsList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException 
	{
		// Clearing here keeps text from a previous sibling out of this element's value.
		mTagValue = "";
		
		// A deal tag always starts a new deal, replacing any unfinished one, while options and
		// option are ignored unless their parent object is already open.
		if (qName.equals(TAG_DEAL)) {
			// new deal information
			mNewDealInfo = new PlaceInfoDeal();
		}
		else if (mNewDealInfo != null && qName.equals(TAG_DEAL_OPTIONS)) {
			// deal option list
			mNewDealOptList = new ArrayList<PlaceInfoDeal.DealOptionInfo>();
		}
		else if (mNewDealInfo != null && mNewDealOptList != null && qName.equals(TAG_DEAL_OPTION)) {
			// deal option item
			mNewDealOptInfo = mNewDealInfo.new DealOptionInfo();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		// Closing tags outside any open deal are dropped.
		if (mNewDealInfo != null) {
			if (mNewDealOptList != null) {
				// parse deal option information
				processDealOptInfoTags(qName);
			}
			else {
				// parse deal information
				processDealInfoTags(qName);
			}
		}
	}

	public void characters(char ch[], int start, int length) 
    throws SAXException 
    {
		// SAX may split one element's text into several calls, so each chunk is appended rather
		// than assigned.
		String content = new String(ch, start, length);
		mTagValue += content;
    }
	
	//
    // Internal functions
    //
	private Date convertStrToDate(String dateStr)
	{
		// Returns null for null input, and also when the text does not match yyyy-MM-dd HH:mm:ss,
		// after printing the stack trace; a fresh formatter is built on every call.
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
			// Strips one pair of surrounding double quotes, e.g. "abc" in quotes becomes abc; text
			// quoted on one side only is kept as is.
			if (ret_str.startsWith("\"") && ret_str.endsWith("\"")) {
				// remove '"'
				ret_str = ret_str.substring(1, ret_str.lastIndexOf('"'));
			}
		}
		return ret_str;
	}
	
	private void processDealInfoTags(String tagName)
	{
		if (mNewDealInfo == null) {
			Logger.e(TAG, "Deal Info object not yet created");
			return;
		}
		
		// Every stored value, including the dates passed to convertStrToDate, goes through the
		// quote stripping first.
		mTagValue = trimTagValue(mTagValue);
		if (tagName.equals(TAG_DEAL))
		{
			// Clearing the current deal makes later stray tags fall into the "outside any deal"
			// case in endElement.
			mDealsList.add(mNewDealInfo);
			mNewDealInfo = null;
		}
		else if (tagName.equals(DEAL_TAG_ID))
		{
			mNewDealInfo.mID = mTagValue;
		}
		else if (tagName.equals(DEAL_TAG_TYPE))
		{
			mNewDealInfo.mType = mTagValue;
		}
		else if (tagName.equals(DEAL_TAG_DESCRIPTION))
		{
			mNewDealInfo.mDescription = mTagValue;
		}
		else if (tagName.equals(DEAL_TAG_NAME))
		{
			mNewDealInfo.mName = mTagValue;
		}
		else if (tagName.equals(DEAL_TAG_TITLE))
		{
			mNewDealInfo.mTitle = mTagValue;
		}
		else if (tagName.equals(DEAL_TAG_URL))
		{
			mNewDealInfo.mURL = mTagValue;
		}
		else if (tagName.equals(DEAL_TAG_IMAGEURL))
		{
			mNewDealInfo.mImageURL = mTagValue;
		}
		else if (tagName.equals(DEAL_TAG_CURRENCY))
		{
			mNewDealInfo.mCurrency = mTagValue;
		}
		else if (tagName.equals(DEAL_TAG_STARTTIME))
		{
			mNewDealInfo.mStartTime = convertStrToDate(mTagValue);
		}
		else if (tagName.equals(DEAL_TAG_EXPIRETIME))
		{
			mNewDealInfo.mExpireTime = convertStrToDate(mTagValue);
		}
	}
	
	private void processDealOptInfoTags(String tagName)
	{
		if (mNewDealInfo == null || mNewDealOptList == null) {
			Logger.e(TAG, "not create Deal Info object or Opt List yet");
			return;
		}
		
		mTagValue = trimTagValue(mTagValue);
		if (tagName.equals(TAG_DEAL_OPTIONS))
		{
			// Clearing the list switches endElement back to deal-level tags for the rest of this
			// deal.
			mNewDealInfo.mDealOptList = mNewDealOptList;
			mNewDealOptList = null;
		}
		else if (tagName.equals(TAG_DEAL_OPTION))
		{
			// The option belongs to the deal it was created from through the inner-class instance.
			mNewDealOptList.add(mNewDealOptInfo);
			mNewDealOptInfo = null;
		}
		else if (tagName.equals(DEALOPT_TAG_NAME))
		{
			mNewDealOptInfo.mName = mTagValue;
		}
		else if (tagName.equals(DEALOPT_TAG_TITLE))
		{
			mNewDealOptInfo.mTitle = mTagValue;
		}
		else if (tagName.equals(DEALOPT_TAG_PURCHASEURL))
		{
			mNewDealOptInfo.mPurchaseURL = mTagValue;
		}
		else if (tagName.equals(DEALOPT_TAG_PRICE))
		{
			// parseInt throws NumberFormatException for blank or non-numeric text, and that
			// exception leaves this SAX callback and stops the parse.
			mNewDealOptInfo.mPrice = Integer.parseInt(mTagValue);
		}
		else if (tagName.equals(DEALOPT_TAG_PRICE_FORMATTED))
		{
			mNewDealOptInfo.mPriceFormatted = mTagValue;
		}
		else if (tagName.equals(DEALOPT_TAG_ORIGINAL_PRICE))
		{
			mNewDealOptInfo.mOriginalPrice = Integer.parseInt(mTagValue);
		}
		else if (tagName.equals(DEALOPT_TAG_ORIGINAL_PRICE_FORMATTED))
		{
			mNewDealOptInfo.mOriginalPriceFormatted = mTagValue;
		}
		else if (tagName.equals(DEALOPT_TAG_QUANTITY_LIMITED))
		{
			// Only "true", in any letter case, sets the flag; any other text gives false.
			mNewDealOptInfo.mIsQuantityLimited = mTagValue.equalsIgnoreCase("true");
		}
		else if (tagName.equals(DEALOPT_TAG_REMAIN_COUNT))
		{
			// Parsed the same way as the prices, so non-numeric text ends the parse here too.
			mNewDealOptInfo.mRemainCount = Integer.parseInt(mTagValue);
		}
	}
}
