/*
 * Describes, for each ConfigurationMode, which footer controls and which address-book tabs are
 * enabled, as two int bit masks. A fixed table of ConfigurationSettings is built once and indexed
 * by its mode into an EnumMap in the static initializer. getConfigurationSettingsForMode then
 * looks a mode up in that map. A flag is present when ANDing it with the mask from getFooterConfig
 * or getAddressBookTabConfig gives a nonzero result.
 */
package com.quanotra.SmartEco.MyPlace;

import java.util.EnumMap;

public class MyPlacesConfiguration {
    /*
     * Address book tab flags
     */
    public static final int CONFIG_ADDRESSBOOK_SAVED_LOCATIONS = (1 << 0);
    public static final int CONFIG_ADDRESSBOOK_CONTACTS = (1 << 1);
    public static final int CONFIG_ADDRESSBOOK_SAVED_TRIPS = (1 << 2);

    /**
     * All three tab bits together: 1|2|4 = 7.
     */
    public static final int CONFIG_ADDRESSBOOK_ALL_TABS =
        CONFIG_ADDRESSBOOK_SAVED_LOCATIONS | CONFIG_ADDRESSBOOK_CONTACTS |
        CONFIG_ADDRESSBOOK_SAVED_TRIPS;

    /*
     * What should the footer be like?
     */
    public static final int CONFIG_FOOTER_PICKMODE_BUTTONS = (1 << 5);
    /**
     * NORMAL_BUTTONS is ONETOUCH_BUTTON | EDIT_BUTTON = 16|8 = 24, so ORing either of those in
     * again changes nothing. Footer bits 0 to 2 share values with the tab flags, so each mask only
     * has meaning in its own field.
     */
    public static final int CONFIG_FOOTER_NORMAL_BUTTONS = (1 << 4) | (1 << 3);
    public static final int CONFIG_FOOTER_ONETOUCH_BUTTON = (1 << 4);
    public static final int CONFIG_FOOTER_EDIT_BUTTON = (1 << 3);
    public static final int CONFIG_FOOTER_RECENT_LOCATIONS_RADIOBUTTON = (1 << 2);
    public static final int CONFIG_FOOTER_WISHLIST_RADIOBUTTON = (1 << 1);
    public static final int CONFIG_FOOTER_ADDRESS_BOOK_RADIOBUTTON = (1 << 0);

    /**
     * Same bit (32) as PICKMODE_BUTTONS, so testing either flag gives the same answer.
     */
    public static final int CONFIG_FOOTER_BACK_BUTTON = CONFIG_FOOTER_PICKMODE_BUTTONS;
    /**
     * All three radio buttons: 4|2|1 = 7.
     */
    public static final int CONFIG_FOOTER_ALL_RADIOBUTTONS = 
        CONFIG_FOOTER_RECENT_LOCATIONS_RADIOBUTTON 
        | CONFIG_FOOTER_WISHLIST_RADIOBUTTON
        | CONFIG_FOOTER_ADDRESS_BOOK_RADIOBUTTON;                
        
    /*
     * Design-time configurations: A bunch of data structures for specifying different configurations
     */

    public enum ConfigurationMode {
        /**
         * Every constant needs an entry in mConfigurations, or getConfigurationSettingsForMode
         * returns null for it; all eight have one.
         */
        CONFIG_MODE_NORMAL,
        CONFIG_MODE_NO_TRIPS,
        CONFIG_MODE_PICK_FOR_MY_ROUTE,
        CONFIG_MODE_PICK_FOR_ONETOUCH,
        CONFIG_MODE_PICK_RECENT_FOR_ONETOUCH,
        CONFIG_MODE_PICK_CONTACT_FOR_PLACE_MOVE,
        CONFIG_MODE_PICK_FOR_ONETOUCH_HOME,
        CONFIG_MODE_PICK_FOR_CURRENT_LOCATION
    }
        
    /**
     * Immutable triple of mode, footer mask and tab mask; the constructor is package-private, so
     * only code in this package builds instances.
     */
    public static class ConfigurationSettings { 
        private final ConfigurationMode mConfigurationMode;
        private final int mFooterConfig;
        private final int mAddressBookTabConfig;
        
        ConfigurationSettings(ConfigurationMode configMode, int footerConfig,
                              int addressBookTabConfig) {
            mConfigurationMode = configMode;
            mFooterConfig = footerConfig;
            mAddressBookTabConfig = addressBookTabConfig;
        }
        
        public ConfigurationMode getConfigurationMode() {
            return mConfigurationMode;
        }
        
        public int getFooterConfig() {
            return mFooterConfig;
        }
        
        public int getAddressBookTabConfig() {
            return mAddressBookTabConfig;
        }
    }
    
    /**
     * One entry per mode. NORMAL gives footer 24|16|8|7 = 31 with all tabs (7); NO_TRIPS has the
     * same footer but tabs 1|2 = 3; the pick modes use footer 32|7 = 39, except
     * PICK_CONTACT_FOR_PLACE_MOVE with 32|1 = 33 and only the contacts tab (2), and
     * PICK_RECENT_FOR_ONETOUCH with no tabs (0).
     */
    private static final ConfigurationSettings[] mConfigurations = new ConfigurationSettings[] {
        new ConfigurationSettings(ConfigurationMode.CONFIG_MODE_NORMAL,
                                  CONFIG_FOOTER_NORMAL_BUTTONS
                                  | CONFIG_FOOTER_ONETOUCH_BUTTON
                                  | CONFIG_FOOTER_EDIT_BUTTON
                                  | CONFIG_FOOTER_ALL_RADIOBUTTONS,
                                  CONFIG_ADDRESSBOOK_ALL_TABS),
        new ConfigurationSettings(ConfigurationMode.CONFIG_MODE_NO_TRIPS,
                                  CONFIG_FOOTER_NORMAL_BUTTONS
                                  | CONFIG_FOOTER_ONETOUCH_BUTTON
                                  | CONFIG_FOOTER_EDIT_BUTTON
                                  | CONFIG_FOOTER_ALL_RADIOBUTTONS,
                                  CONFIG_ADDRESSBOOK_SAVED_LOCATIONS | 
                                  CONFIG_ADDRESSBOOK_CONTACTS),
        new ConfigurationSettings(ConfigurationMode.CONFIG_MODE_PICK_FOR_MY_ROUTE,
                                  CONFIG_FOOTER_PICKMODE_BUTTONS
                                  | CONFIG_FOOTER_ALL_RADIOBUTTONS,
                                  CONFIG_ADDRESSBOOK_SAVED_LOCATIONS | 
                                  CONFIG_ADDRESSBOOK_CONTACTS),
        new ConfigurationSettings(ConfigurationMode.CONFIG_MODE_PICK_FOR_ONETOUCH,
                                  CONFIG_FOOTER_PICKMODE_BUTTONS
                                  | CONFIG_FOOTER_ALL_RADIOBUTTONS,
                                  CONFIG_ADDRESSBOOK_SAVED_LOCATIONS | 
                                  CONFIG_ADDRESSBOOK_CONTACTS),
        new ConfigurationSettings(ConfigurationMode.CONFIG_MODE_PICK_RECENT_FOR_ONETOUCH,
                                  CONFIG_FOOTER_PICKMODE_BUTTONS
                                  | CONFIG_FOOTER_ALL_RADIOBUTTONS,
                                  /* no tabs */ 0),
        new ConfigurationSettings(ConfigurationMode.CONFIG_MODE_PICK_CONTACT_FOR_PLACE_MOVE,
                                  CONFIG_FOOTER_PICKMODE_BUTTONS
                                  | CONFIG_FOOTER_ADDRESS_BOOK_RADIOBUTTON,
                                  CONFIG_ADDRESSBOOK_CONTACTS),
         new ConfigurationSettings(ConfigurationMode.CONFIG_MODE_PICK_FOR_ONETOUCH_HOME,
                                  CONFIG_FOOTER_PICKMODE_BUTTONS
                                  | CONFIG_FOOTER_ALL_RADIOBUTTONS,
                                  CONFIG_ADDRESSBOOK_SAVED_LOCATIONS | 
                                  CONFIG_ADDRESSBOOK_CONTACTS),
        new ConfigurationSettings(ConfigurationMode.CONFIG_MODE_PICK_FOR_CURRENT_LOCATION,
        					CONFIG_FOOTER_PICKMODE_BUTTONS
    					    | CONFIG_FOOTER_ALL_RADIOBUTTONS,
    					    CONFIG_ADDRESSBOOK_SAVED_LOCATIONS |
    					    CONFIG_ADDRESSBOOK_CONTACTS)
    }; 
    
    /**
     * Filled once in the static block and only read afterwards; if two table entries shared a
     * mode, the later one would replace the earlier.
     */
    private static EnumMap<ConfigurationMode, ConfigurationSettings> mConfigurationMap;
    
    static {
        // Works because static initializers run in textual order, so mConfigurations is already
        // built; moving this block above the array would iterate over null.
        mConfigurationMap = new EnumMap<ConfigurationMode, ConfigurationSettings>(ConfigurationMode.class);
        for (ConfigurationSettings currentConfig : MyPlacesConfiguration.mConfigurations) {
            MyPlacesConfiguration.mConfigurationMap.put(currentConfig.getConfigurationMode(), 
                                                        currentConfig);
        }
    }
           
    /**
     * Constant-time lookup; EnumMap.get yields null for a mode that has no table entry.
     */
    public static ConfigurationSettings getConfigurationSettingsForMode(ConfigurationMode desiredMode) {
        return MyPlacesConfiguration.mConfigurationMap.get(desiredMode);
    }
}
