package com.quanotra.EML.Navigation;

import java.util.List;

/**
 * Not ReferenceCountable and has no finalizer, so collecting this wrapper runs no release code for
 * the native manager.
 */
public final class TW6AManager
{
	private TW6AManager(int nativeId) { mNativeID = nativeId; }

	private native static void initIDs();

	native public boolean isSameAs(TW6AManager tw6aManager);
	
	native public void setEnabled(boolean enabled);
	native public void addProvider(TW6AProvider provider);
	
	native public boolean getTW6AParkingInfo(List<RDSParkingData> parkingList);
	/**
	 * The box edges go in north, west, south, east order.
	 */
	native public boolean getTW6AWeatherInfo(short north, short west, short south, short east, RDSWeatherData outWeatherData);
	native public boolean getTW6AFuelEvents(short maxNumEvents, RDSFuelData outFuelData);
	
	// [FOR C++ USAGE]
	// Pointer to the corresponding native object
	@SuppressWarnings("unused")
	private int				mNativeID;

	// Static initialization of IDs for access to native class members from C++
	static { initIDs(); }
}
