/*
 * Holds a vehicle's size, truck kind, per-kind lengths and weights, hazardous-cargo flags and load
 * kind in public fields that native code reads and writes. Both constructors pass the new object
 * straight to a native initializer. The static block runs initIDs once, when the class is first
 * initialized, so it always runs before either constructor. The enums name the kinds of values
 * these fields describe.
 */
package com.quanotra.EML.Navigation;

public final class VehicleProfile
{
	public enum TruckWeightType
	{
		TRUCK_WEIGHT_TYPE_GROSS_WEIGHT,
		TRUCK_WEIGHT_TYPE_WEIGHT_PER_AXLE,
		TRUCK_WEIGHT_TYPE_TANDEM_WEIGHT,
		TRUCK_WEIGHT_TYPE_TRIDEM_WEIGHT,
		TRUCK_WEIGHT_TYPE_OTHER_WEIGHT,
		TRUCK_WEIGHT_TYPE_UNLADEN_WEIGHT,

		/**
		 * Last constant: its ordinal, 6, equals the number of weight kinds listed above it.
		 */
		TRUCK_WEIGHT_TYPE_LAST
	}

	public enum TruckType
	{
		TRUCK_TYPE_DEFAULT,
		TRUCK_TYPE_STRAIGHT_TRUCK,
		TRUCK_TYPE_SEMI_TRAILER,
		TRUCK_TYPE_DOUBLE,
		TRUCK_TYPE_INTERMEDIATE_DOUBLE,
		TRUCK_TYPE_TURNPIKE_DOUBLE,
		TRUCK_TYPE_TRIPLE,
		TRUCK_TYPE_OTHER_LONG_TRUCK,
		TRUCK_TYPE_PUBLIC_TRUCK,
		TRUCK_TYPE_RESIDENT_TRUCK,
		TRUCK_TYPE_DELIVERY_TRUCK
	}

	public enum TruckLengthType
	{
		TRUCK_LENGTH_TYPE_TOTAL_LENGTH,
		TRUCK_LENGTH_TYPE_EXTREME_AXLE_LENGTH,
		TRUCK_LENGTH_TYPE_TRAILER_LENGTH,
		TRUCK_LENGTH_TYPE_TRACTOR_LENGTH,
		TRUCK_LENGTH_TYPE_KINGPIN_TO_LAST_AXLE,
		TRUCK_LENGTH_TYPE_KINGPIN_TO_MID_LAST_TANDEM,
		TRUCK_LENGTH_TYPE_KINGPIN_TO_END_TRAILER,
		TRUCK_LENGTH_TYPE_OTHER_LENGTH,

		/**
		 * Same pattern as the weight enum: ordinal 8 equals the eight length kinds listed above
		 * it.
		 */
		TRUCK_LENGTH_TYPE_LAST
	}

	public enum TruckCargoHazardousType
	{
		TRUCK_CARGO_HAZARDOUS_TYPE_EXPLOSIVES,
		TRUCK_CARGO_HAZARDOUS_TYPE_FLAMMABLE_COMPRESSES_GASES,
		TRUCK_CARGO_HAZARDOUS_TYPE_FLAMMABLE_LIQUIDS,
		TRUCK_CARGO_HAZARDOUS_TYPE_FLAMMABLE_SOLIDS,
		TRUCK_CARGO_HAZARDOUS_TYPE_OXIDIZERS,
		TRUCK_CARGO_HAZARDOUS_TYPE_TOXIC,
		TRUCK_CARGO_HAZARDOUS_TYPE_RADIOACTIVE,
		TRUCK_CARGO_HAZARDOUS_TYPE_CORROSIVE,
		TRUCK_CARGO_HAZARDOUS_TYPE_MISCELLANEOUS,
		TRUCK_CARGO_HAZARDOUS_TYPE_POISONOUS_INHALATION,
		TRUCK_CARGO_HAZARDOUS_TYPE_GENERAL_HAZARDOUS_MATERIALS,
		TRUCK_CARGO_HAZARDOUS_TYPE_GENERAL_EXPLOSIVE_MATERIALS,
		TRUCK_CARGO_HAZARDOUS_TYPE_GENERAL_GOODS_HARMFUL_TO_WATER,

		TRUCK_CARGO_HAZARDOUS_TYPE_UNDEFINED
	}

	public enum TruckLoadType
	{
		TRUCK_LOAD_TYPE_AGRICULTURE,
		TRUCK_LOAD_TYPE_COAL,
		TRUCK_LOAD_TYPE_BUILDING_LOAD,
		TRUCK_LOAD_TYPE_SANITY_WASTE,
		TRUCK_LOAD_TYPE_SAND_AND_GRAVEL,
		TRUCK_LOAD_TYPE_COMMODITY,
		TRUCK_LOAD_TYPE_NATURAL_RESOURCES,
		TRUCK_LOAD_TYPE_UNDEFINED
	}

	public enum TruckAdditionalType
	{
		TRUCK_ADDITIONAL_TYPE_A_CONVERTER,
		TRUCK_ADDITIONAL_TYPE_B_CONVERTER,
		TRUCK_ADDITIONAL_TYPE_C_CONVERTER,
		TRUCK_ADDITIONAL_TYPE_UNDEFINED
	}

	public enum TruckAdditionalParam
	{
		TRUCK_ADDITIONAL_PARAM_NUMBER_OF_AXLES,
		TRUCK_ADDITIONAL_PARAM_NUMBER_OF_TRAILER_AXLES,
		TRUCK_ADDITIONAL_PARAM_NUMBER_OF_WHEELS,
		TRUCK_ADDITIONAL_PARAM_NUMBER_OF_TRAILERS,
		TRUCK_ADDITIONAL_PARAM_UNDEFINED
	}

	/**
	 * Private, so no Java code outside this class can call it. The Void parameter only keeps this
	 * signature apart from the public no-argument constructor, and the native overload it calls
	 * takes the same pair of arguments.
	 */
	private VehicleProfile(Void v, int nativeId) { nativeConstructor(v, nativeId); }
	private native static void initIDs();

	/**
	 * No Java initializer sets any field, so every value the new profile holds comes from the
	 * native initializer.
	 */
	public VehicleProfile() { nativeConstructor(); }
	
	// Native initialization of the profile
	private native void nativeConstructor();
	private native void nativeConstructor(Void v, int nativeId);

	public double mWidth;
	public double mHeight;
	public TruckType mTruckType;
	public TruckAdditionalType mTruckAdditionalType;
	/**
	 * No code in this class allocates these arrays, so any array they hold is one that native code
	 * assigned.
	 */
	public long[] mTruckAdditionalParams;
	public double[] mLengths;
	public long[]  mWeights;
	public boolean[] mTruckCargoHazardousTypes;
	public TruckLoadType mTruckLoadType;

	// Static initialization of IDs for access to native class members from C++
	static { initIDs(); }
}
