package com.quanotra.AppUtils.InAppStore;

/**
 * Represents a product.
 * The product characteristics are also used to hold customer licensing state.
 */
public final class StoreProduct
{
	/**
	 * Values are returned by native code, which must find each constant by name or position. Keep
	 * names and order in step with the native side.
	 */
	public enum ProductType
	{
		ptUnknown, ptVoice, ptFeature, ptPOIContent, ptMap;
	}

	/**
	 * Native code both supplies and accepts these values (see setLicenseState), so do not rename
	 * or reorder them on this side alone.
	 */
	public enum LicenseState
	{
		lsUnlicensed, lsQueued, lsLicensing, lsLicensed;
	}

	/**
	 * Also read and written only through native calls. Keep constant names and order matched with
	 * native code.
	 */
	public enum InstallationState
	{
		isUnpurchased, isExpired, isPurchasing, isPurchased, isDownloading, isDownloaded, isInstalling, isInstallBad, isInstalled, isSubscribed, isExtending;
	}

	/**
	 * Retrieves the product type
	 * @return the product type
	 */
	public native ProductType getProductType();

	/**
	 * Retrieves the product ID
	 * @return the product ID
	 */
	public native String getProductID();

	/**
	 * Retrieves the license state
	 * @return the current license state
	 */
	public native LicenseState getLicenseState();
	
	/**
	 * Retrieves the installation state
	 * @return the current installation state
	 */
	public native InstallationState getInstallationState();

	/**
	 * Paired with setCanHaveDevicelessLicense. The flag has no Java field, so the value lives on
	 * the native side.
	 */
	public native boolean getCanHaveDevicelessLicense();

	/**
	 * Retrieves the product's basic information
	 * @return the product's basic information
	 */
	public native ProdInfoBasic getProdInfoBasic();

	/**
	 * Retrieves the product's map information
	 * @return the product's map information
	 */
	public native ProdInfoMap getProdInfoMap();

	/**
	 * Retrieves the product's voice information
	 * @return the product's voice information
	 */
	public native ProdInfoVoice getProdInfoVoice();

	/**
	 * Retrieves the product's POI content information
	 * @return the product's POI content information
	 */
	public native ProdInfoPOIContent getProdInfoPOIContent();

	/**
	 * Retrieves the product's Feature information
	 * @return the product's Feature information
	 */
	public native ProdInfoFeature getProdInfoFeature();

	public native boolean resolveDataFiles();
	
	public native boolean allDataFilesDownloaded();

	/**
	 * Retrieves the prerequisite for this product
	 * @return the prerequisite product
	 */
	public native ProductPrerequisite getPrerequisite();

	/**
	 * Tells whether this product is in demo mode.
	 * @return true if this product is in demo mode, false if not.
	 */
	public native boolean getIsDemoing();

	public native void setSourcedFromReadOnly(boolean sourcedFromReadOnly);
	
	public native void addDataFile(String fileName);
	
	public native void addDataFile(ProductDataFile dataFile);
	
	public native boolean isSameAs(StoreProduct other);
	
	public native void resetWritableState();
	
	/**
	 * Enables demo mode for this product.
	 */
	public native void enableDemo();
	
	/**
	 * Clears demo mode.
	 */
	public native void disableDemo();
	
	public native void setLicenseState(LicenseState licenseState);
	
	public native void setInstallationState(InstallationState installationState);
	
	public native void setCanHaveDevicelessLicense(boolean canHaveDevicelessLicense);

	/**
	 * Internal constructor, called from native code.
	 * @param nativeID the native object ID
	 */
	private StoreProduct(int nativeID)
	{
		mNativeID = nativeID;
	}

	/**
	 * The only field. All product data is held on the native side, not in this object.
	 */
	private int mNativeID;

	private static native void initIDs();

	/**
	 * Runs once when the class loads, so initIDs completes before any instance exists or any
	 * native method here is called.
	 */
	static
	{
		initIDs();
	}
}
