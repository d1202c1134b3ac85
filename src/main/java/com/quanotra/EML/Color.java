package com.quanotra.EML;

/**
 * Colour value of a Theme ColorName, with public 0-255 components. The public constructor sets it
 * up through nativeConstructor(). The (Void, int) form is private and takes a context value instead.
 */
public final class Color
{
    public int mRed;
    public int mGreen;
    public int mBlue;
    public int mAlpha;

    private native void nativeConstructor();
    private native void nativeConstructor(Void dummy, int context);

	static {
		initIDs();
	}

    private static native void initIDs();

    public Color()
    {
        nativeConstructor();
    }

    private Color(Void dummy, int context)
    {
        nativeConstructor(dummy, context);
    }

}
