package com.quanotra.AppUtils.InAppStore;

/**
 * Instances are created only by native code through the private constructor. All sample data stays
 * native.
 */
public final class VoiceSampleDetails
{
	/**
	 * A verbal description of the sample.
	 * @return a description of the sample.
	 */
	public native String getDescription();

	/**
	 * Returns the URL for the sample
	 * @return the URL for the sample
	 */
	public native String getURL();

	/**
	 * A TTS formatted string for the sample.
	 * @return the tts string
	 */
	public native String getTTSString();

	/**
	 * Checks this object against another one for equality.
	 * @return true if other is essentially the same sample instance, false otherwise.
	 */
	public native boolean isSameAs(VoiceSampleDetails other);

	/**
	 * Internal constructor, called from native code.
	 * @param nativeID the native object ID
	 */
	private VoiceSampleDetails(int nativeID)
	{
		mNativeID = nativeID;
	}

	/**
	 * Sole field. The Java object carries nothing else.
	 */
	private int mNativeID;

	private native static void initIDs();

	static
	{
		initIDs();
	}
}
