package com.quanotra.SmartEco.QuareRex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The <code>PremiumSubscription</code> class validates and stores the
 * attributes of a particular premium subscription service.
 * 
 */
public class PremiumSubscription {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * The caller's map is kept by reference. Later changes to StartDate or EndDate are seen only
	 * until that date has been parsed and cached.
	 */
	private final HashMap<String, String> mAttributes;
	private final String mName;
	private Date mStartDate = null;
	private Date mEndDate = null;

	public PremiumSubscription(String name, HashMap<String, String> attributes) {
		mAttributes = attributes;
		mName = name;
	}

	/**
	 * Returns the name of the premium subscription service associated with this
	 * object.
	 * 
	 * @return The name of the premium subscription service associated with this
	 *         object.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Returns the name of the entity associated with the premium subscription
	 * service.
	 * 
	 * @return The name of the entity associated with the premium subscription
	 *         service.
	 */
	public String getEntityName() {
		return mAttributes.get("EntityName");
	}

	/**
	 * Returns the start date of the subscription.
	 * 
	 * @return The start date of the subscription.
	 */
	public Date getStartDate() {
		// A null result is not cached, so a missing or unparsable date is looked up and parsed
		// again on every call.
		if (mStartDate == null) {
			mStartDate = getDateFromAttribute("StartDate");
		}
		return mStartDate;
	}

	/**
	 * Returns the end date of the subscription.
	 * 
	 * @return The end date of the subscription.
	 */
	public Date getEndDate() {
		if (mEndDate == null) {
			mEndDate = getDateFromAttribute("EndDate");
		}
		return mEndDate;
	}

	/**
	 * Returns true if the current date falls within the start and end dates of
	 * the subscription being validated.
	 * <p>
	 * If either of the date attributes is missing or fails to be parsed then
	 * this method will simply return false.
	 * 
	 * @return True if the current date is between the start and end date of the
	 *         subscription.
	 */
	public boolean isValid() {
		boolean valid = false;
		Date startDate = getStartDate();
		Date endDate = getEndDate();
		if ((startDate != null) && (endDate != null)) {
			Date currentDate = new Date();
			// Both bounds are exclusive: at exactly the start or end instant, the subscription is
			// not valid.
			if (currentDate.after(startDate) && currentDate.before(endDate)) {
				valid = true;
			}
		}
		return valid;
	}

	/** Helper method to parse a UTC date attribute; returns null on failure. */
	private Date getDateFromAttribute(String attribute) {
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		// Values are read as UTC in the form "yyyy-MM-dd HH:mm:ss", whatever the device time zone.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		String value = mAttributes.get(attribute);
		if (value != null) {
			try {
				// DateFormat.parse reads from the start of the string and ignores any trailing
				// text. The default lenient mode also accepts out-of-range fields by rolling them
				// over.
				date = df.parse(value);
			} catch (ParseException e) {
				// A parse failure is only printed. The method then returns null, which isValid
				// treats as not valid.
				e.printStackTrace();
			}
		}
		return date;
	}
}
