package com.quanotra.EML.Navigation;

/** "Provides information on name and type of a shield."
  */
public final class Shield
{
	/** "Shield type. Indicates the style of shield background."
	  */
	public enum Type
	{
		/** "United States interstate"
		  */
		SHIELD_US_INTERSTATE,
		/** "United States state"
		  */
		SHIELD_US_STATE,
		/** "United States federal (e.g. Alaska Highway)"
		  */
		SHIELD_US_FEDERAL,
		/** "European E road"
		  */
		SHIELD_EUROPE,
		/** "Canadian"
		  */
		SHIELD_CANADA,
		/** "Alabama state"
		  */
		SHIELD_AL_STATE,
		/** "Alaska state"
		  */
		SHIELD_AK_STATE,
		/** "Arizona state"
		  */
		SHIELD_AZ_STATE,
		/** "Arkansas state"
		  */
		SHIELD_AR_STATE,
		/** "California state"
		  */
		SHIELD_CA_STATE,
		/** "Colorado state"
		  */
		SHIELD_CO_STATE,
		/** "Connecticut state"
		  */
		SHIELD_CT_STATE,
		/** "Delaware state"
		  */
		SHIELD_DE_STATE,
		/** "Washington DC state"
		  */
		SHIELD_DC_STATE,
		/** "Florida state"
		  */
		SHIELD_FL_STATE,
		/** "Georgia state"
		  */
		SHIELD_GA_STATE,
		/** "Hawaii state"
		  */
		SHIELD_HI_STATE,
		/** "Idaho state"
		  */
		SHIELD_ID_STATE,
		/** "Illinois state"
		  */
		SHIELD_IL_STATE,
		/** "Indiana state"
		  */
		SHIELD_IN_STATE,
		/** "Iowa state"
		  */
		SHIELD_IA_STATE,
		/** "Kansas state"
		  */
		SHIELD_KS_STATE,
		/** "Kentucky state"
		  */
		SHIELD_KY_STATE,
		/** "Louisiana state"
		  */
		SHIELD_LA_STATE,
		/** "Maine state"
		  */
		SHIELD_ME_STATE,
		/** "Maryland state"
		  */
		SHIELD_MD_STATE,
		/** "Massachusetts state"
		  */
		SHIELD_MA_STATE,
		/** "Michigan state"
		  */
		SHIELD_MI_STATE,
		/** "Minnesota state"
		  */
		SHIELD_MN_STATE,
		/** "Mississippi state"
		  */
		SHIELD_MS_STATE,
		/** "Missouri state"
		  */
		SHIELD_MO_STATE,
		/** "Montana state"
		  */
		SHIELD_MT_STATE,
		/** "Nebraska state"
		  */
		SHIELD_NE_STATE,
		/** "Nevada state"
		  */
		SHIELD_NV_STATE,
		/** "New Hampshire state"
		  */
		SHIELD_NH_STATE,
		/** "New Jersey state"
		  */
		SHIELD_NJ_STATE,
		/** "New Mexico state"
		  */
		SHIELD_NM_STATE,
		/** "New York state"
		  */
		SHIELD_NY_STATE,
		/** "North Carolina state"
		  */
		SHIELD_NC_STATE,
		/** "North Dakota state"
		  */
		SHIELD_ND_STATE,
		/** "Ohio state"
		  */
		SHIELD_OH_STATE,
		/** "Oklahoma state"
		  */
		SHIELD_OK_STATE,
		/** "Oregon state"
		  */
		SHIELD_OR_STATE,
		/** "Pennsylvania state"
		  */
		SHIELD_PA_STATE,
		/** "Puerto Rico state"
		  */
		SHIELD_PR_STATE,
		/** "Rhode Island state"
		  */
		SHIELD_RI_STATE,
		/** "South Carolina state"
		  */
		SHIELD_SC_STATE,
		/** "South Dakota state"
		  */
		SHIELD_SD_STATE,
		/** "Tennessee state"
		  */
		SHIELD_TN_STATE,
		/** "Texas state"
		  */
		SHIELD_TX_STATE,
		/** "Utah state"
		  */
		SHIELD_UT_STATE,
		/** "Vermont state"
		  */
		SHIELD_VT_STATE,
		/** "Virginia state"
		  */
		SHIELD_VA_STATE,
		/** "Washington state"
		  */
		SHIELD_WA_STATE,
		/** "West Virginia state"
		  */
		SHIELD_WV_STATE,
		/** "Wisconsin state"
		  */
		SHIELD_WI_STATE,
		/** "Wyoming state"
		  */
		SHIELD_WY_STATE,
		/** "Generic Shield"
		  */
		SHIELD_GENERIC,
		/** "Generic Else"
		  */
		SHIELD_EU_AND_GENERAL,
		/** "Generic Else"
		  */
		SHIELD_EU_AND_SECONDARY,
		/** "International Motorways"
		  */
		SHIELD_EU_AUT_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_AUT_MOTORWAY,
		/** "Highspeed Road"
		  */
		SHIELD_EU_AUT_HIGHSPEED_ROAD,
		/** "Country Road"
		  */
		SHIELD_EU_AUT_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_BEL_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_BEL_MOTORWAY,
		/** "Regional Road"
		  */
		SHIELD_EU_BEL_REGIONAL_ROAD,
		/** "Intermediate Road"
		  */
		SHIELD_EU_BEL_INTERMEDIATE_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_CRT_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_CRT_MOTORWAY,
		/** "National Road"
		  */
		SHIELD_EU_CRT_NATIONAL_ROAD,
		/** "Main Road"
		  */
		SHIELD_EU_CRT_MAIN_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_CZE_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_CZE_MOTORWAY,
		/** "Main Road 1"
		  */
		SHIELD_EU_CZE_MAIN_ROAD1,
		/** "Main Road 2"
		  */
		SHIELD_EU_CZE_MAIN_ROAD2,
		/** "Main Road 3"
		  */
		SHIELD_EU_CZE_MAIN_ROAD3,
		/** "International Motorways"
		  */
		SHIELD_EU_DNK_INTERCOUNTRIES,
		/** "General Role"
		  */
		SHIELD_EU_DNK_GENERAL,
		/** "Secondary Role"
		  */
		SHIELD_EU_DNK_SECONDARY,
		/** "Country Motorway"
		  */
		SHIELD_EU_GBR_MOTORWAY,
		/** "Country A Road"
		  */
		SHIELD_EU_GBR_A_ROAD,
		/** "Country B Road"
		  */
		SHIELD_EU_GBR_B_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_EST_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_EST_MOTORWAY,
		/** "Regional Road"
		  */
		SHIELD_EU_EST_REGIONAL_ROAD,
		/** "Federal Road"
		  */
		SHIELD_EU_EST_FEDERAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_FIN_INTERCOUNTRIES,
		/** "Main Road 1"
		  */
		SHIELD_EU_FIN_MAIN_ROAD1,
		/** "Main Road 2"
		  */
		SHIELD_EU_FIN_MAIN_ROAD2,
		/** "Regional Road"
		  */
		SHIELD_EU_FIN_REGIONAL_ROAD,
		/** "Intermediate Road"
		  */
		SHIELD_EU_FIN_INTERMEDIATE_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_FRA_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_FRA_MOTORWAY,
		/** "National Road"
		  */
		SHIELD_EU_FRA_NATIONAL_ROAD,
		/** "Department Road"
		  */
		SHIELD_EU_FRA_DEPARTMENT_ROAD,
		/** "Rural Road"
		  */
		SHIELD_EU_FRA_RURAL_ROAD,
		/** "General Road"
		  */
		SHIELD_EU_FRA_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_DEU_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_DEU_MOTORWAY,
		/** "Federal Road"
		  */
		SHIELD_EU_DEU_FEDERAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_GRC_INTERCOUNTRIES,
		/** "National Road"
		  */
		SHIELD_EU_GRC_NATIONAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_HUN_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_HUN_MOTORWAY,
		/** "Country Road"
		  */
		SHIELD_EU_HUN_COUNTRY_ROAD,
		/** "Country Motorway"
		  */
		SHIELD_EU_IRL_MOTORWAY,
		/** "National Road"
		  */
		SHIELD_EU_IRL_NATIONAL_ROAD,
		/** "Regional Road"
		  */
		SHIELD_EU_IRL_REGIONAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_ITA_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_ITA_MOTORWAY,
		/** "National Road"
		  */
		SHIELD_EU_ITA_NATIONAL_ROAD,
		/** "Regional Road"
		  */
		SHIELD_EU_ITA_REGIONAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_LTV_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_LTV_MOTORWAY,
		/** "Main Road 1"
		  */
		SHIELD_EU_LTV_MAIN_ROAD1,
		/** "Country Motorway"
		  */
		SHIELD_EU_LCH_MOTORWAY,
		/** "International Motorways"
		  */
		SHIELD_EU_LTH_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_LTH_MOTORWAY,
		/** "National Road"
		  */
		SHIELD_EU_LTH_NATIONAL_ROAD,
		/** "Regional Road"
		  */
		SHIELD_EU_LTH_REGIONAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_LUX_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_LUX_MOTORWAY,
		/** "National Road"
		  */
		SHIELD_EU_LUX_NATIONAL_ROAD,
		/** "General Road"
		  */
		SHIELD_EU_LUX_ROAD,
		/** "National Road"
		  */
		SHIELD_EU_MON_NATIONAL_ROAD,
		/** "Regional Road"
		  */
		SHIELD_EU_MON_REGIONAL_ROAD,
		/** "Country Motorway"
		  */
		SHIELD_EU_NIR_MOTORWAY,
		/** "Country A Road"
		  */
		SHIELD_EU_NIR_A_ROAD,
		/** "Regional Road"
		  */
		SHIELD_EU_NIR_REGIONAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_NOR_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_NOR_MOTORWAY,
		/** "International Motorways"
		  */
		SHIELD_EU_POL_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_POL_MOTORWAY,
		/** "Main Road Expressway"
		  */
		SHIELD_EU_POL_EXPRESSWAY,
		/** "National Road"
		  */
		SHIELD_EU_POL_NATIONAL_ROAD,
		/** "Regional Road"
		  */
		SHIELD_EU_POL_REGIONAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_PRT_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_PRT_MOTORWAY,
		/** "Main Road"
		  */
		SHIELD_EU_PRT_MAIN_ROAD,
		/** "Extra Road"
		  */
		SHIELD_EU_PRT_EXTRA_ROAD,
		/** "National Street"
		  */
		SHIELD_EU_PRT_NATIONAL_STREET,
		/** "Municipal City Street"
		  */
		SHIELD_EU_PRT_MUNICIPAL_STREET,
		/** "Country Motorway"
		  */
		SHIELD_EU_SCT_MOTORWAY,
		/** "Country A Road"
		  */
		SHIELD_EU_SCT_A_ROAD,
		/** "Country B Road"
		  */
		SHIELD_EU_SCT_B_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_SVK_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_SVK_MOTORWAY,
		/** "Main Road 1"
		  */
		SHIELD_EU_SVK_MAIN_ROAD1,
		/** "Main Road 2"
		  */
		SHIELD_EU_SVK_MAIN_ROAD2,
		/** "Main Road 3"
		  */
		SHIELD_EU_SVK_MAIN_ROAD3,
		/** "International Motorways"
		  */
		SHIELD_EU_SVN_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_SVN_MOTORWAY,
		/** "National Road"
		  */
		SHIELD_EU_SVN_NATIONAL_ROAD,
		/** "Main Road"
		  */
		SHIELD_EU_SVN_MAIN_ROAD,
		/** "Regional Road"
		  */
		SHIELD_EU_SVN_REGIONAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_ESP_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_ESP_MOTORWAY,
		/** "National Road"
		  */
		SHIELD_EU_ESP_NATIONAL_ROAD,
		/** "Main Road 1"
		  */
		SHIELD_EU_ESP_MAIN_ROAD1,
		/** "Main Road 2"
		  */
		SHIELD_EU_ESP_MAIN_ROAD2,
		/** "Regional Road"
		  */
		SHIELD_EU_ESP_REGIONAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_SWE_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_SWE_MOTORWAY,
		/** "National Road"
		  */
		SHIELD_EU_SWE_NATIONAL_ROAD,
		/** "International Motorways"
		  */
		SHIELD_EU_CHE_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_CHE_MOTORWAY,
		/** "Main Road 1"
		  */
		SHIELD_EU_CHE_MAIN_ROAD1,
		/** "National Road"
		  */
		SHIELD_EU_VAT_NATIONAL_ROAD,
		/** "Regional Road"
		  */
		SHIELD_EU_VAT_REGIONAL_ROAD,
		/** "Country Motorway"
		  */
		SHIELD_EU_WLS_MOTORWAY,
		/** "Country A Road"
		  */
		SHIELD_EU_WLS_A_ROAD,
		/** "Country B Road"
		  */
		SHIELD_EU_WLS_B_ROAD,
		/** "International Roads"
		  */
		SHIELD_EU_NLD_INTERCOUNTRIES,
		/** "Country Motorway"
		  */
		SHIELD_EU_NLD_MOTORWAY,
		/** "National Road"
		  */
		SHIELD_EU_NLD_NATIONAL_ROAD,
		/** "Regional Road"
		  */
		SHIELD_EU_NLD_ROAD,
		/** "Country A Road"
		  */
		SHIELD_EU_ISM_A_ROAD,
		/** "Country B Road"
		  */
		SHIELD_EU_ISM_B_ROAD,
		/** "General"
		  */
		SHIELD_EU_INTERCOUNTRIES,
		/** "Federal Road"
		  */
		SHIELD_EU_RUS_FEDERAL,
		/** "Federal Motorway"
		  */
		SHIELD_EU_RUS_MOTORWAY,
		/** "Regional Broader Role"
		  */
		SHIELD_EU_RUS_REGIONAL,
		/** "Motorway"
		  */
		SHIELD_EU_BGR_MOTORWAY,
		/** "National"
		  */
		SHIELD_EU_BGR_NATIONAL,
		/** "National"
		  */
		SHIELD_EU_ROU_NATIONAL,
		/** "Country"
		  */
		SHIELD_EU_ROU_COUNTRY,
		/** "Local"
		  */
		SHIELD_EU_ROU_LOCAL,
		/** "Motorway"
		  */
		SHIELD_EU_TUR_MOTORWAY,
		/** "Governmental"
		  */
		SHIELD_EU_TUR_GOVERNMENTAL,
		/** "Province"
		  */
		SHIELD_EU_TUR_PROVINCE,
		/** "Motorway Road"
		  */
		SHIELD_EU_UKR_MOTORWAY,
		/** "International Road"
		  */
		SHIELD_EU_UKR_INTERNATIONAL,
		/** "National Road"
		  */
		SHIELD_EU_UKR_NATIONAL,
		/** "Regional Road"
		  */
		SHIELD_EU_UKR_REGIONAL,
		/** "National"
		  */
		SHIELD_TW_NATIONAL,
		/** "Expressway"
		  */
		SHIELD_TW_EXPRESSWAY,
		/** "Province"
		  */
		SHIELD_TW_PROVINCE,
		/** "Country"
		  */
		SHIELD_TW_COUNTRY,
		/** "Town"
		  */
		SHIELD_TW_TOWN,
		/** "Shield designating a Yellowhead route."
		  */
		SHIELD_CAN_YELLOWHEAD,
		/** "Shield designating a Crowsnest route."
		  */
		SHIELD_CAN_CROWSNEST,
		/** "Trans Canada Route Shield"
		  */
		SHIELD_TRANSCANADA,
		/** "Alberta"
		  */
		SHIELD_AB_STATE,
		/** "Alberta"
		  */
		SHIELD_AB_BICENTENNIAL,
		/** "Alberta"
		  */
		SHIELD_AB_MACKENZIE,
		/** "Alberta"
		  */
		SHIELD_AB_PROVINCIAL,
		/** "British Columbia"
		  */
		SHIELD_BC_YELLOWHEADSOUTH,
		/** "British Columbia"
		  */
		SHIELD_BC_STATE,
		/** "Manitoba"
		  */
		SHIELD_MB_STATE,
		/** "Manitoba"
		  */
		SHIELD_MB_PROVINCIAL,
		/** "New Brunswick"
		  */
		SHIELD_NB_STATE,
		/** "New Brunswick"
		  */
		SHIELD_NB_COLLECTOR,
		/** "New Foundland and Labrador"
		  */
		SHIELD_NL_STATE,
		/** "Nova Scotia"
		  */
		SHIELD_NS_STATE,
		/** "Nova Scotia"
		  */
		SHIELD_NS_PROVINCIAL,
		/** "Northwest Territories"
		  */
		SHIELD_NT_STATE,
		/** "Ontario Shield"
		  */
		SHIELD_ON_STATE,
		/** "Ontario King's Highway Shield"
		  */
		SHIELD_ON_KINGHWY,
		/** "Ontario Toll Shield"
		  */
		SHIELD_ON_TOLLHWY,
		/** "Ontario"
		  */
		SHIELD_ON_PROVINCIAL,
		/** "Prince Edward Island"
		  */
		SHIELD_PE_STATE,
		/** "Quebec shield"
		  */
		SHIELD_QC_STATE,
		/** "Quebec Autoroute shield"
		  */
		SHIELD_QC_AUTOROUTE,
		/** "Saskatchewan"
		  */
		SHIELD_SK_STATE,
		/** "Saskatchewan"
		  */
		SHIELD_SK_PROVINCIAL,
		/** "Yukon Territories"
		  */
		SHIELD_YT_STATE,
		/** "Generic Canadian Interstate"
		  */
		SHIELD_CAN_INTERSTATE,
		/** "Generic Canadian Federal Hwy"
		  */
		SHIELD_CAN_FEDERAL,
		/** "Nunavut"
		  */
		SHIELD_NU_STATE,
		/** "China Country Motorway Code Plate Combined"
		  */
		SHIELD_CHN_COUNTRY_MOTORWAY,
		/** "China Country Ring Road Code Plate Combined"
		  */
		SHIELD_CHN_RING_MOTORWAY,
		/** "China Province Motorway Code Plate Combined"
		  */
		SHIELD_CHN_PROVINCE_MOTORWAY,
		/** "China National Road Code Plate"
		  */
		SHIELD_CHN_NATIONAL_ROAD,
		/** "China Provincial Road Code Plate"
		  */
		SHIELD_CHN_PROVINCIAL_ROAD,
		/** "China Country Road Code Plate"
		  */
		SHIELD_CHN_COUNTRY_ROAD,
		/** "China Shanghai Road Code Plate"
		  */
		SHIELD_CHN_SHANGHAI,
		/** "China Country Connection Road Code Plate"
		  */
		SHIELD_CHN_COUNTRY_CONNECTION,
		/** "Australia national road"
		  */
		SHIELD_AUS_NATIONAL_ROAD,
		/** "Australia state"
		  */
		SHIELD_AUS_STATE_ROAD,
		/** "Australian metropolitan area road"
		  */
		SHIELD_AUS_METROROAD,
		/** "Australian tourist drive"
		  */
		SHIELD_AUS_TOURIST_DRIVE,
		/** "Australian national highway"
		  */
		SHIELD_AUS_NATIONAL_HWY,
		/** "Australian state road network"
		  */
		SHIELD_AUS_STATE_ROAD_NETWORK,
		/** "New Zealand state networks"
		  */
		SHIELD_NZ_STATE_ROUTE,
		/** "New Zealand urban networks"
		  */
		SHIELD_NZ_URBAN_ROUTE,
		/** "Brazil Federal Road"
		  */
		SHIELD_BRA_FEDERAL_ROAD,
		/** "Brazil State Road"
		  */
		SHIELD_BRA_STATE_ROAD,
		/** "Austria Federal Road Code Plate Combined"
		  */
		SHIELD_EU_AUT_FEDERAL_ROAD,
		/** "Belgium Ringweg Road Code Plate Combined"
		  */
		SHIELD_EU_BEL_RINGWEG_ROAD,
		/** "Denmark Ringvej Road Code Plate Combined"
		  */
		SHIELD_EU_DNK_RINGVEJ,
		/** "Germany Landesstraße Road Code Plate Combined"
		  */
		SHIELD_EU_DEU_LANDESSTRASSE,
		/** "Germany Kreisstraße Road Code Plate"
		  */
		SHIELD_EU_DEU_KREISSTRASSE,
		/** "Greece Motorway Code Plate Combined"
		  */
		SHIELD_EU_GRC_MOTORWAY,
		/** "Hungary Other Road Code Plate Combined"
		  */
		SHIELD_EU_HUN_OTHER_ROAD,
		/** "Italy Province Road Code Plate Combined"
		  */
		SHIELD_EU_ITA_PROVINCE_ROAD,
		/** "Italy Comunale Road Code Plate Combined"
		  */
		SHIELD_EU_ITA_COMUNALE_ROAD,
		/** "Italy Traforo Road Code Plate Combined"
		  */
		SHIELD_EU_ITA_TRAFORO_ROAD,
		/** "Luxembourg Express Code Plate Combined"
		  */
		SHIELD_EU_LUX_EXPRESS,
		/** "Norway Ring Road Code Plate Combined"
		  */
		SHIELD_EU_NOR_RING_ROAD,
		/** "Macedonia Main Road"
		  */
		SHIELD_EU_MKD_MAIN_ROAD,
		/** "Macedonia Local Road"
		  */
		SHIELD_EU_MKD_LOCAL_ROAD,
		/** "Albania National"
		  */
		SHIELD_EU_ALB_NATIONAL,
		/** "Bosnia and Herzegovina National"
		  */
		SHIELD_EU_BIH_NATIONAL,
		/** "Bosnia and Herzegovina Motorway"
		  */
		SHIELD_EU_BIH_MOTORWAY,
		/** "Mexico Federal Road"
		  */
		SHIELD_MEX_FEDERAL_ROAD,
		/** "Mexico State Road"
		  */
		SHIELD_MEX_STATE_ROAD,
		/** "Malta Extra Road"
		  */
		SHIELD_EU_MLT_EXTRA_ROAD,
		/** "United States Branded route"
		  */
		SHIELD_US_HWY_BUSINESS,
		/** internal count
		  */
		SHIELD_MAX
	}


	/**
	 * Runs once at class initialisation, before any Shield is constructed from Java. An exception
	 * here makes every later use of the class fail with NoClassDefFoundError.
	 */
	static
	{
		initIDs();
	}


	/**
	 * The Java body sets no field. mFullText, mNumber, mSuffix and mShieldType stay null, and
	 * mPriority stays 0, unless the native call assigns them.
	 */
	public Shield()
	{
		nativeConstructor();
	}

	/**
	 * This constructor is private with no Java caller in this class, so only native or reflective
	 * code creates shields this way. The Void parameter can only be null and just keeps the
	 * signature apart from the public constructor.
	 */
	private Shield(
		Void  zero_args,  // distinguish from public zero-args constructor
		int   native_id)
	{
		nativeConstructor(zero_args, native_id);
	}


	/**
	 * Static, because the static block calls it before any instance exists.
	 */
	private static native void initIDs();

	/**
	 * Bound to native code by name and parameter types. Renaming it, or changing the parameters of
	 * either overload, without matching native code gives UnsatisfiedLinkError on first call.
	 */
	private native void nativeConstructor();

	private native void nativeConstructor(
		Void  zero_args,  // distinguish from public zero-args constructor
		int   native_id);


	/** "Name and number (e.g. 'OH16' for state shields)."
	  */
	public String  mFullText;

	/** "Number in the middle of the shield"
	  */
	public String  mNumber;

	/** "Suffix clarification of shield like N, N/E ..."
	  */
	public String  mSuffix;

	/** "Shield type. (Indicates style of shield background)."
	  */
	public Type  mShieldType;

	/** "Defines the priority for displaying the shield. Lower value = higher priority."
	  */
	public short  mPriority;
}
