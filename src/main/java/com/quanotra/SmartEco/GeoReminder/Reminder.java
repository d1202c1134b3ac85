package com.quanotra.SmartEco.GeoReminder;

/**
* A geographical reminder that can be stored and triggered, if the user is
* within a certain radius of a fixed latitude, longitude position
*/
public class Reminder {
	
	private static final String TAG = Reminder.class.getName();
	
    /**
     * Maximum length of geofence ID
     */
	private static final int MAX_GEOFENCE_ID_LENGTH = 100; 
	
	/**
	 * The logical name of the Reminder
	 */
	private String mName = "";
	
	/**
	 * The ID of the reminder, built from the name, the position and the radius
	 */
	private String mId = "";
	
	/**
	 * The text description to show to the user as reminder
	 */
	private String mText = "";
	
	/**
	 * North-south geographical location.
	 */
	private double mLatitude = 0;
	
	/**
	 * East-west geographical location
	 */
	private double mLongitude = 0;
	
	/**
	 * Radius within which reminder notification must be triggered
	 */
	private int mRadius = 800;
	
	/**
	 * Reminders can be entry/exit type reminders
	 */
	private ReminderType mTransitionType = ReminderType.ENTRY;
	
	/**
	 * Timestamp when the reminder entry occurs the last time
	 */
	private long mTimestamp; 
	
	
	/**
	 * A reminder constructor
	 * @param aName : The logical name of the reminder, non null. Must be unique within the system
	 * @param aText : Descriptive text information to show to the user
	 * @param aLatitude : Geographical location
	 * @param aLongitude : Geographical location
	 * @param aRadius : Form of reminder validation
	 * @param aTransitionType : Reminder transition types
	 */
	public Reminder(String aName, String aText, double aLatitude, double aLongitude, int aRadius, ReminderType aTransitionType) {
		if ((aName == null) || (aText == null)) throw new IllegalArgumentException("Reminder name and text must be different than null");
		mName = aName;
		mId = nameToId(aName, aLatitude, aLongitude, aRadius);
		// Long IDs are cut to 100 characters by shortening the name part, so the "@lat@" marker and
		// the coordinates stay in the ID.
		if (mId.length() > MAX_GEOFENCE_ID_LENGTH)
			mId = nameToId(aName.substring(0, aName.length() - (mId.length() - MAX_GEOFENCE_ID_LENGTH)), aLatitude, aLongitude, aRadius);
		mText = aText;
		mLatitude = aLatitude;
		mLongitude = aLongitude;
		mRadius = aRadius;
		mTransitionType = aTransitionType;
	}
	
	
	/**
	 * This constructor creates a new instance of the passed reminder adding a timestamp
	 * @param aReminder : A reminder to copy
	 * @param aTimestamp : A timestamp to set to the new instance
	 */
	public Reminder(Reminder aReminder, long aTimestamp) {
		// The timestamp is not part of equals or hashCode, so a timestamped copy compares equal to
		// the reminder it was built from.
		this(aReminder.getName(), aReminder.getText(), aReminder.getLatitude(), aReminder.getLongitude(), aReminder.getRadius(), aReminder.getType());
		mTimestamp = aTimestamp;
	}

	public String getName() {
		return mName;
	}
	
	public String getId() {
		return mId;
	}

	public String getText() {
		return mText;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getRadius() {
		return mRadius;
	}

	public ReminderType getType() {
		return mTransitionType;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	@Override
	public int hashCode() {
		return getId().hashCode();
	}
	
	@Override
	public boolean equals(Object aObject) {
		boolean result = false;
		if (aObject == null) result = false;
		else if (aObject == this) result = true;
		else if (aObject instanceof Reminder) {
			Reminder tmp = (Reminder)aObject;
			if (mName.equals(tmp.getName()) && 
					mText.equals(tmp.getText()) &&
					mTransitionType.equals(tmp.getType()) &&
					compareDouble(mLatitude, tmp.getLatitude()) &&
					compareDouble(mLongitude,tmp.getLongitude()) &&
					compareDouble(mRadius, tmp.getRadius()))
				result = true;
		}
		return result;
	}
	
	/**
	 * Utility method to convert a name into an id
	 */
	public static String nameToId(String aName, double aLatitude, double aLongitude, int aRadius) {
		return aName + "@lat@" + toStringWithSixDigitsPrecision(aLatitude) + "@lon@" + toStringWithSixDigitsPrecision(aLongitude) + "@rad@" + aRadius;
	}
	
	/**
	 * Utility method to get the real name from the Id of a reminder
	 */
	public static String idToName(String aId) {
		String result = null;
		// lastIndexOf keeps any "@lat@" inside the name itself. If aId has no "@lat@", the result
		// is -1 and substring throws StringIndexOutOfBoundsException.
		int latPrefixInId = aId.lastIndexOf("@lat@");
		result = aId.substring(0, latPrefixInId);
		return result;
	}
	
	/**
	 * Compares two floating point numbers up to a precision of 1 meter
	 * @param aD1 : Number to compare
	 * @param aD2 : Number to compare
	 * @return boolean : True if they are the same, false otherwise
	 */
	private static boolean compareDouble(double aD1, double aD2) {
		// A tolerance of 0.00001 degrees is about 1.1 m of latitude. Integer radii that differ by
		// 1 or more are always unequal.
		return (Math.abs(aD1 - aD2) < 0.00001);
	}
	
	private static String toStringWithSixDigitsPrecision(double aValue) {
		// %.6g keeps six significant digits, not six decimals, so 40.416775 becomes "40.4168"
		// (about 11 m resolution). It uses the default locale, so the decimal separator can differ
		// between devices.
		return String.format("%.6g", aValue);
	}
	
	public enum ReminderType {
		ENTRY,
		EXIT
	}
}
