/*
 * Native-backed description of a voice product: display name, IETF language code, gender, whether
 * it is text-to-speech, and a list of samples. Samples are added as name, file and text triples
 * and read back by index as VoiceSampleDetails. All access goes through native calls on mNativeID.
 */
package com.quanotra.AppUtils.InAppStore;

public final class ProdInfoVoice
{
    private static native void initIDs();
    
    static
    {
        initIDs();
    }

    private int mNativeID;

    private ProdInfoVoice( int nativeID )
    {
        mNativeID = nativeID;
    }
    
    public native String getName();
    public native String getIETFCode();
    public native Gender getGender();
    public native boolean getIsTTS();
   
    public native long getSampleCount();
    /**
     * The index is a long, matching the type returned by getSampleCount.
     */
    public native VoiceSampleDetails getSampleDetails( long index );

    public native void setName(String value);
    public native void setIETFCode(String value);
    public native void setGender(Gender value);
    public native void setIsTTS(boolean value);
    
    public native void addSample( String sampleName, String fileName, String sampleText );
    
    public native boolean isSameAs(ProdInfoVoice other);
    
    public enum Gender
    {
        /**
         * genderInvalid is a distinct constant alongside the male and female values.
         */
        genderInvalid,
        genderMale,
        genderFemale
    }
}
