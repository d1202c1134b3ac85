/*
 * Shows a deal's text in a TextView. bindView reads the "deals" value as XML and parses it with a
 * SAX handler into a Deal. A valid deal has its name and description shown as HTML; otherwise the
 * view is hidden. Deal parses in its constructor, its inner handler writes straight into the
 * Deal's fields as tags close, and endDocument sets the final validity from the name and
 * description.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FieldTextDeal implements IField<IDataWrapper>
{
   public static final String FIELD_ID = "FieldTextDeal";

   @Override
   public boolean bindView(IDataWrapper dataWrapper, View view)
   {
      // A wrapper without "deals" skips parsing and falls through to hiding the view and returning
      // false.
      if (dataWrapper.hasKey("deals"))
      {
         Deal theDeal = new Deal(dataWrapper.getValueForKey("deals"));
         if (theDeal.IsValid())
         {
            // Both non-empty are joined with " - ", so name "Sale" and description "Half price"
            // give "Sale - Half price". With no name only the description is used, and endDocument
            // only marks a deal valid when one of the two is non-empty.
            String description = null;
            if(theDeal.getName() != null && !theDeal.getName().isEmpty())
            {
               description = theDeal.getName();
               if(theDeal.getDescription() != null && !theDeal.getDescription().isEmpty())
               {
                  description += " - " + theDeal.getDescription();
               }
            }
            else
            {
               description = theDeal.getDescription();
            }
            
            ((TextView) view).setText(Html.fromHtml(description));
            view.setVisibility(View.VISIBLE);
            
            return true;
         }
      }
      // Reached for a missing key or an invalid deal. INVISIBLE keeps the view's layout space.
      view.setVisibility(View.INVISIBLE);
      
      return false;
   }

   /**
    * Parsed form of one deal XML string, and all parsing happens in its constructor. If parsing
    * throws, the error is logged and the fields keep whatever values were set before the failure.
    */
   private class Deal
   {
      private static final String LOG_TAG = "DealParser";
      /**
       * During parsing this flag marks that a closing deal tag has been seen; endDocument then
       * overwrites it with the final validity.
       */
      private boolean mIsValid = false;
      private String mID;
      private String mName;
      private String mDescription;
      private String mURL;
      private String mImageURL;
      private String mCurrency;
      /**
       * Null when the tag is absent or its text fails to parse.
       */
      private Date mStartTime;
      private Date mExpireTime;

      /**
       * Holds no deal data of its own and sets the enclosing Deal's fields directly; it is created
       * and used only inside the Deal constructor.
       */
      private final class DealXMLHandler extends DefaultHandler
      {
         private static final String TAG_DEAL = "deal";
         private static final String DEAL_TAG_ID = "id";
         private static final String DEAL_TAG_NAME = "name";
         private static final String DEAL_TAG_DESCRIPTION = "description";
         private static final String DEAL_TAG_URL = "url";
         private static final String DEAL_TAG_IMAGEURL = "image_url";
         private static final String DEAL_TAG_CURRENCY = "currency";
         private static final String DEAL_TAG_STARTTIME = "start_time";
         private static final String DEAL_TAG_EXPIRETIME = "exp_time";

         /**
          * Text of the element currently open. It is appended to in characters and reset in
          * startElement, so at a closing tag it holds the text since the last start tag.
          */
         private String mTagValue = new String();

         @Override
         public void startElement(String uri, String localName,
                 String qName, Attributes attributes) throws SAXException
         {
            // Clear the tag value on new start tag
            mTagValue = new String();
         }

         @Override
         public void endElement(String uri, String localName, String qName)
                 throws SAXException
         {
            // Once the first deal closes, later tags are skipped, so only values from tags closed
            // up to that point are kept.
            if (qName.equals(TAG_DEAL))
            {
               mIsValid = true;
            }
            else if (!mIsValid)
            {
               processDealInfoTags(qName);
            }
         }

         @Override
         public void characters(char[] ch, int start, int length)
                 throws SAXException
         {
            // Appends rather than assigns because SAX may deliver one text node across several
            // calls.
            mTagValue += new String(ch, start, length);
         }

         @Override
         public void endDocument() throws SAXException
         {
            // A deal is valid once it has a name or a description
            if ((mDescription == null || mDescription.isEmpty())
                    && (mName == null || mName.isEmpty()))
            {
               mIsValid = false;
            }
            else
            {
               mIsValid = true;
            }
         }

         /**
          * Any parse error, including null input, is caught, logged and turned into null, so one
          * bad date never stops the rest of the deal from parsing.
          */
         private Date convertStrToDate(String in)
         {
            Date date;
            DateFormat df;
            try
            {
               // A new formatter is built per call, using the default locale and time zone.
               df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
               date = df.parse(in);
            }
            catch (Exception e)
            {
               date = null;
               Logger.e(LOG_TAG, "Unrecognized data format: " + in);
            }
            return date;
         }

         /**
          * Strips one pair of surrounding double quotes, so "\"abc\"" becomes "abc". A value
          * quoted on only one side is returned unchanged.
          */
         private String trimTagValue(String tagValue)
         {
            // Exclude the first and last quote.
            if (tagValue.startsWith("\"") && tagValue.endsWith("\""))
            {
               tagValue = tagValue.substring(1, tagValue.lastIndexOf('\"'));
            }
            return tagValue;
         }

         /**
          * Stores the trimmed text of a closing tag into the field for that tag name. Unknown
          * names are ignored, and a repeated tag overwrites the earlier value.
          */
         private void processDealInfoTags(String qName)
         {
            mTagValue = trimTagValue(mTagValue);

            Assert.assertNotNull(mTagValue);

            if (qName.equals(DEAL_TAG_ID))
            {
               mID = mTagValue;
            }
            else if (qName.equals(DEAL_TAG_DESCRIPTION))
            {
               mDescription = mTagValue;
            }
            else if (qName.equals(DEAL_TAG_NAME))
            {
               mName = mTagValue;
            }
            else if (qName.equals(DEAL_TAG_URL))
            {
               mURL = mTagValue;
            }
            else if (qName.equals(DEAL_TAG_IMAGEURL))
            {
               mImageURL = mTagValue;
            }
            else if (qName.equals(DEAL_TAG_CURRENCY))
            {
               mCurrency = mTagValue;
            }
            else if (qName.equals(DEAL_TAG_STARTTIME))
            {
               // need conversion
               mStartTime = convertStrToDate(mTagValue);
            }
            else if (qName.equals(DEAL_TAG_EXPIRETIME))
            {
               // need conversion
               mExpireTime = convertStrToDate(mTagValue);
            }
         }
      }

      public Deal(String xmlString)
      {
         // The XML string is encoded as UTF-8 bytes for the parser.
         java.io.InputStream stream = new ByteArrayInputStream(
                 xmlString.getBytes(Charset.forName("UTF-8")));
         try
         {
            // Exceptions from feature setup, parser creation or parsing are logged here instead of
            // propagating, so bindView just sees an invalid or partly filled deal.
            try
            {
               SAXParserFactory spf = SAXParserFactory.newInstance();
               // Do not resolve external entities from the deal data
               spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
               spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               SAXParser sp = spf.newSAXParser();
               DealXMLHandler handler = new DealXMLHandler();
               sp.parse(stream, handler);
            }
            catch (Exception e)
            {
               Logger.e(LOG_TAG, "Error parsing deal");
               e.printStackTrace();
            }
         }
         finally
         {
            // The byte stream is closed in finally whether or not parsing succeeded.
            try
            {
               stream.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }

      /**
       * bindView uses this to choose between showing the text and hiding the view.
       */
      public boolean IsValid()
      {
         return mIsValid;
      }

      public String getID()
      {
         return mID;
      }

      public String getDescription()
      {
         return mDescription;
      }

      public String getName()
      {
         return mName;
      }

      public String getURL()
      {
         return mURL;
      }

      public String getImageURL()
      {
         return mImageURL;
      }

      public String getCurrency()
      {
         return mCurrency;
      }

      public Date getStartTime()
      {
         return mStartTime;
      }

      public Date getExpireTime()
      {
         return mExpireTime;
      }
   }
}
