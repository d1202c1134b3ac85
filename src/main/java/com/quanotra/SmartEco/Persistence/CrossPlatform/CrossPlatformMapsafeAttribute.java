/*
 * Wraps one raw MapsafeWrapperAttribute of a stored item and keeps a query-friendly string form
 * beside it in mValue. The constructor derives that form: number values lose any fractional part,
 * and timestamp values stored as whole seconds become UTC text in the yyyy-MM-dd'T'HH:mm:ss.SSS
 * pattern. Writes go the other way: create and setValue turn canonical timestamp text back into
 * seconds through formatTimeForMapsafe and store the type name from mapAttributeType. setValue
 * then marks the parent dirty and asks it to refresh this attribute.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperAttribute;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageAttribute;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *  @internal
 */
class CrossPlatformMapsafeAttribute implements StorageAttribute
{
    static final String TAG = "CrossPlatformMapsafeAttribute";

    private final MapsafeWrapper mMapsafe;
    final CrossPlatformMapsafeItem mItem;   // parent
    /**
     * Converted value returned by getValue, which can differ from the raw mAttribute.mValue; for
     * example, raw "12.5" of type number gives "12".
     */
    String mValue;  // TODO: maybe decouple raw and mapped attribute, mapping in the getter/setter?
    private MapsafeWrapperAttribute mAttribute; // us

    
    /**
     * The constructor and formatTimeForMapsafe share this formatter, so both directions use the
     * same millisecond pattern and zone and a value round-trips between seconds and text.
     */
    static private final SimpleDateFormat mFormatter;

    static
    {
        mFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        // UTC rather than the device zone, so the same stored seconds always render as the same
        // text; for example, 0 seconds gives 1970-01-01T00:00:00.000.
        mFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    // Also treats a matching raw attribute as equal
    @Override
    public boolean equals(Object obj)
    {
        // A raw attribute counts as equal when the wrapped one equals it. Any other object falls
        // back to Object.equals, which is identity.
        if (obj instanceof MapsafeWrapperAttribute)
        {
            return mAttribute.equals(obj);
        }

        return super.equals(obj);
    }
    
    CrossPlatformMapsafeAttribute(MapsafeWrapper mapsafe, CrossPlatformMapsafeItem item, MapsafeWrapperAttribute attribute)
    {
        this.mMapsafe = mapsafe;
        this.mItem = item;
        this.mAttribute = attribute;

        // exceptional case: numbers may be stored as float instead of string, convert for query if so
        mValue = attribute.mValue;
        
        if ("number".equals(mAttribute.mValueType))
        {
            // The regex drops the first dot and everything after it, so "42.0" becomes "42" while
            // "7" stays "7".
            mValue = mAttribute.mValue.replaceFirst("\\..*$", "");
        }
        else if ("timestamp".equals(mAttribute.mValueType))
        {
            try
            {
                // Raw timestamps are whole seconds, and multiplying by 1000L in long arithmetic
                // gives the millisecond Date; for example, "60" becomes 1970-01-01T00:01:00.000.
                long seconds = Long.parseLong(mAttribute.mValue);
                mValue = mFormatter.format(new Date(seconds * 1000L));
            }
            catch (NumberFormatException e)
            {
                // keep the raw value when the stored timestamp cannot be parsed
            }
        }
    }

    /**
     * Builds a new raw attribute with an empty id and wraps it, without storing anything. A
     * timestamp value is turned from canonical text into seconds here, and the constructor then
     * turns it back into text for mValue.
     */
    static CrossPlatformMapsafeAttribute create(MapsafeWrapper mapsafe, CrossPlatformMapsafeItem item, String key, String metadata, String value, StorageAttribute.AttributeType attributeType)
    {
        MapsafeWrapperAttribute attrib = new MapsafeWrapperAttribute();
        attrib.mId = "";
        attrib.mKey = CrossPlatformMapsafeStore.doNotAssignNull(key);
        attrib.mMetadata = CrossPlatformMapsafeStore.doNotAssignNull(metadata);
        		
        if(attributeType == AttributeType.timestamp)
        {
        	attrib.mValue = formatTimeForMapsafe(value);
        }
        else
        {
          attrib.mValue = CrossPlatformMapsafeStore.doNotAssignNull(value);
        }
        
        attrib.mValueType = mapAttributeType(attributeType);

        CrossPlatformMapsafeAttribute result = new CrossPlatformMapsafeAttribute(mapsafe, item, attrib);
        return result;
    }
    
 
	/**
	 * Removes the attribute by id through the wrapper only; no wrapper object or parent item is
	 * updated here.
	 */
	static void delete(MapsafeWrapper mapsafe, CrossPlatformMapsafeItem item, String attributeId)
    {
        if (CrossPlatformMapsafeStore.traceEnabled()) Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin createAttribute "+CrossPlatformMapsafeStore.getMinistack());
        mapsafe.deleteAttribute(attributeId);

        if (CrossPlatformMapsafeStore.traceEnabled()) Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end deleteAttribute");
    }

    MapsafeWrapperAttribute getRawAttribute()
    {
        return mAttribute;
    }

    @Override
    public String getValue()
    {
        return mValue;
    }

    @Override
    public void setValue(final DataStore.Transaction transaction, final String value, final StorageAttribute.AttributeType attributeType)
    {
        // mValue keeps the caller's value as given, while the raw attribute gets the storage form;
        // for example, timestamp text is stored as its seconds count.
        mValue = value;
        
        // back-propagate change into our raw attribute
        if(attributeType == AttributeType.timestamp)
        {
            mAttribute.mValue = formatTimeForMapsafe(value);
        }
        else
        {
          mAttribute.mValue = CrossPlatformMapsafeStore.doNotAssignNull(mValue);
        }
        
        String targetAttributeType = mapAttributeType(attributeType);
        
        // A type change is allowed and only logged; either way, the new type replaces the old one.
        if (! mAttribute.mValueType.equals(targetAttributeType))
        {
            Logger.w(TAG, "Setting an existing attribute with a different type! Was "+mAttribute.mValueType+", new type is "+targetAttributeType);
        }
        mAttribute.mValueType = targetAttributeType;
        mItem.setDirty(transaction);
        // The parent receives both the raw attribute and this wrapper, after being marked dirty.
        mItem.refreshAttribute(mAttribute, value, attributeType, this);
    }

    @Override
    public String getMetadata()
    {
        return mAttribute.mMetadata;
    }

    @Override
    public String getSourceId()
    {
        return mAttribute.mId;
    }

    @Override
    public AttributeType getAttributeType()
    {
        return mapAttributeType(mAttribute.mValueType);
    }

    @Override
    public String getKey()
    {
        return mAttribute.mKey;
    }
    
	/**
	 * The enum constant's name is the stored type string; for example, timestamp gives
	 * "timestamp", the string the constructor checks for.
	 */
	static String mapAttributeType(StorageAttribute.AttributeType attributeType)
	{
	    return attributeType.name();
	}
	
	/**
	 * Inverse of the method above. Enum.valueOf throws IllegalArgumentException for a name with no
	 * matching constant, so getAttributeType fails on an unknown stored type.
	 */
	static StorageAttribute.AttributeType mapAttributeType(String attributeType)
    {
	    return StorageAttribute.AttributeType.valueOf(attributeType);
    }
	
	
	private static String formatTimeForMapsafe(String canonicalTime)
	{
		 canonicalTime = CrossPlatformMapsafeStore.doNotAssignNull(canonicalTime);
		 String timeInMilliSeconds;
		 
	    try
	    {
	        Date d = mFormatter.parse(canonicalTime);
	        // Integer division drops the milliseconds, so 1970-01-01T00:01:00.500 gives "60".
	        timeInMilliSeconds = Long.toString(d.getTime()/1000);
	       
	    }
	    catch (ParseException ex)
	    {
	        // Unparsable text is reported through Assert.fail; if execution continues, the stored
	        // value becomes the empty string.
	        Assert.fail("Timestamp value is in incorrect format: " + canonicalTime);
	        timeInMilliSeconds = "";
	    }
	    return timeInMilliSeconds;
	 }
}
