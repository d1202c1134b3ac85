/*
 * Stand-in for the native engine (libEML): POITypeMappingManager. POI type names and sort keys are
 * read from the two files given (UTF-8 "id=value" lines, as java.util.Properties; a missing file
 * gives none); the icon type of a POI type comes from poiIcon.<id>=<POIIconType name> lines of the
 * stand-in's map description. For a list of POI type ids (most general first) the most specific
 * id that has a value wins; no name gives "", no sort key 32767, no icon type POIIconType_UNKNOWN.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.POITypes.Android.POIIconTypeToIconMapping;
import com.quanotra.AppUtils.POITypes.Android.POITypeIDToIconMapping;
import com.quanotra.AppUtils.POITypes.Android.POITypeMappingManager;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.POITypeMapping;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

@Implements(POITypeMappingManager.class)
public class ShadowPOITypeMappingManager
{
    private Properties mNames = new Properties();
    private Properties mSortKeys = new Properties();

    @Implementation
    protected void nativeConstructor(String namesFile, String sortKeysFile, POIIconTypeToIconMapping iconMapping,
            POITypeIDToIconMapping typeIDToIconMapping)
    {
        mNames = read(namesFile);
        mSortKeys = read(sortKeysFile);
    }

    @Implementation
    protected synchronized void setPOITypeNamesFile(String namesFile)
    {
        mNames = read(namesFile);
    }

    @Implementation
    protected synchronized String getName(List<Integer> idType)
    {
        String name = mostSpecific(mNames::getProperty, idType);
        return name == null ? "" : name;
    }

    @Implementation
    protected synchronized int getSortKey(List<Integer> idType)
    {
        String key = mostSpecific(mSortKeys::getProperty, idType);
        return key == null ? Short.MAX_VALUE : Integer.parseInt(key.trim());
    }

    @Implementation
    protected POIIconType getPOIIconType(List<Integer> idType)
    {
        String type = mostSpecific(id -> ShadowEngine.mapProperty("poiIcon." + id), idType);
        return type == null ? POIIconType.POIIconType_UNKNOWN : POIIconType.valueOf(type.trim());
    }

    @Implementation
    protected boolean isPOIType(List<Integer> idType, int poiType)
    {
        return idType.contains(poiType);
    }

    /** A mapping that names POI types from this manager's current names file. */
    @Implementation
    protected POITypeMapping getPOITypeMapping()
    {
        POITypeMapping mapping = ShadowEngine.create(POITypeMapping.class);
        ((ShadowPOITypeMapping) Shadow.extract(mapping)).mManager = this;
        return mapping;
    }

    /** The value that the lookup gives for the most specific id that has one, or null. */
    private static String mostSpecific(Function<String, String> lookup, List<Integer> idType)
    {
        for (int i = idType.size() - 1; i >= 0; i--)
        {
            String value = lookup.apply(String.valueOf(idType.get(i)));
            if (value != null)
            {
                return value;
            }
        }
        return null;
    }

    private static Properties read(String file)
    {
        Properties values = new Properties();
        try (Reader in = ShadowEngine.reader(file))
        {
            values.load(in);
        }
        catch (IOException e)
        {
            // no file, no values
        }
        return values;
    }
}
