/*
 * Holds a named set of template strings keyed by country code; setCountryTemplate adds or replaces
 * the entry for a code, and getCountryTemplate returns null for a code with no entry.
 */
package com.quanotra.SmartEco.Persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PersistedContentTemplateSet
{
    private Map<String, String> mContentTemplates = new HashMap<String, String>();

    private String mName;
    
    public PersistedContentTemplateSet(String aName)
    {
        mName = aName;
    }

    public void setCountryTemplate(String aCountryISO3Code, String aXmlTemplate)
    {
        mContentTemplates.put(aCountryISO3Code, aXmlTemplate);
    }

    public String getCountryTemplate(String aCountryISO3Code)
    {
        return mContentTemplates.get(aCountryISO3Code);
    }
    
    /**
     * The returned set is the HashMap's live key view, so later setCountryTemplate calls show up
     * in it.
     */
    public Set<String> getSupportedCountries()
    {
        return mContentTemplates.keySet();
    }

    public String getName()
    {
        return mName;
    }
}
