/*
 * Java handle to a native viewport that is driven by resize, update with a time step, render and
 * destroy; the handle is passed in through the protected constructor.
 */
package com.quanotra.EML;

public class StaticViewport
{
	
	private static native void initIDs();
	
	private int mNativeID = 0;
	
	protected StaticViewport(int nativeID)
	{
		mNativeID = nativeID;
	}
	
	public native void resize(int width, int height);
	public native void update(float dt);
	public native void render();
	public native void destroy();
	public native void setTheme(Theme theme);
	
	static
	{
		initIDs();
	}
}
