/*
 * Builds Theme objects from files whose path joins a base path, a theme name and a day or night
 * suffix.
 */
package com.quanotra.SmartEco.UI.Viewport;

import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.Util.Assert;

/**
 * A helper class for creating themes at runtime.
 */
public final class ThemeManager {

    private final String mBasePath;
    private boolean mThemeIsDay = true;
    private String mThemeName;

    public ThemeManager(String baseThemePath, String themeName) {
        Assert.assertNotNull(baseThemePath);
        mBasePath = baseThemePath;
        mThemeName = themeName;
    }

    public void setDayMode(boolean isDay) {
        mThemeIsDay = isDay;
    }

    public boolean getDayMode() {
        return mThemeIsDay;
    }

    public void setThemeName(String name) {
        mThemeName = name;
    }

    public String getThemeName() {
        return mThemeName;
    }

    /**
     * Creates the right theme object.
     */
    public Theme createTheme() {
        Assert.assertNotNull(mThemeName);
        Theme theme = new Theme();
        // The base path is joined without a separator, so a base of themes/ with name eco in night
        // mode loads themes/eco_night.txt; the day flag is also passed to the loader.
        theme.loadFromFile(mBasePath + mThemeName + "_"
                           + (mThemeIsDay ? "day" : "night") + ".txt", mThemeIsDay);
        return theme;
    }
}
