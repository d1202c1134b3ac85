/*
 * Stand-in for the native engine (libEML): Theme. Renders nothing; keeps the theme file that was
 * loaded, so that a viewport's theme (day or night) can be told apart.
 */
package com.quanotra.standin;

import com.quanotra.EML.Theme;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Theme.class)
public class ShadowTheme
{
    private String mFileName;

    @Implementation
    protected void loadFromFile(String themeFileName, boolean localFont)
    {
        mFileName = themeFileName;
    }

    public String getFileName()
    {
        return mFileName;
    }
}
