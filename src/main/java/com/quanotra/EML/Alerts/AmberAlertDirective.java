package com.quanotra.EML.Alerts;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.IKeyValuePairs;

import java.util.List;

/**
Provides handle to an annotated Amber Alert directive and convenience 
functions for accessing its fields.

An Amber Alert directive provides a specialized Amber Alert message
(see {@link AmberAlertFullMessage} class description for more details
regarding the specialized data structure). An Amber Alert directive 
also provides additional metadata, such as whether the directive is
to create, update or cancel the information contained in the message.

*/
//----------------------------------------------------------------------
//.mitactag/* -EML_CPP_BEGIN- */

public final class AmberAlertDirective implements ReferenceCountable
{
	/**
	 * Private and never read in Java code, so only the native methods can make use of it. The
	 * private constructor sets it and finalize() clears it.
	 */
	private int mNativeID;

	/**
	 * Private, so callers cannot wrap an arbitrary ID. Directive handles are returned by native
	 * methods such as getAmberAlertDirective().
	 */
	private AmberAlertDirective(int nativeID)
	{
		mNativeID = nativeID;
	}

	/**
	Release all resources associated to this Amber Alert directive handle.
	
	This function should be called once when you're finished with this Amber Alert
	directive handle.
	*/
	@Override
	protected void finalize()
	{
		// checkRelease() takes no arguments, so it can only work from this object's own state. It
		// must therefore run while mNativeID still holds the handle.
		checkRelease();
		// The handle is cleared only after the check. From here on the object holds 0 instead of a
		// handle whose data may already be gone.
		mNativeID = 0;
	}

	private native void checkRelease();

	/**
	 * Runs once, when the class is initialized. The JVM finishes this before any constructor or
	 * static method of the class can run, so this native setup comes before every native call
	 * below.
	 */
	static
	{
		initIDs();
	}

	private static native void initIDs();

	/**
	Increment the strong reference count of this Amber Alert directive handle by 1.
	
	@see	release()
	*/
	@Override
	public native void retain();

	/**
	Decrement the strong reference count of this Amber Alert directive handle by 1.
	
	@see	retain()
	*/
	@Override
	public native void release();

	/**
	Logs the current reference count (debug builds only).
	*/
	@Override
	public native void logRefCount();

	/**
	Determine if this Amber Alert directive refers to the same data as another
	Amber Alert directive.
	*/
	public native boolean isSameAs(AmberAlertDirective other);

	/**
	If the specified key-value pairs represent a valid Amber Alert directive, attempts to fetch
	the corresponding Amber Alert directive.

	@param input Key-value pairs to parse.
	@return Amber Alert directive handle (if the Amber Alert directive was successfully 
			parsed), null otherwise.
	@see	IKeyValuePairs
	*/
	public static native AmberAlertDirective getAmberAlertDirective(IKeyValuePairs input);

	/**
	Gets the Amber Alert directive to apply to this Amber Alert directive. The returned
	enum value signifies whether this Amber Alert directive should be applied to create/
	initialize, update or cancel/discard the associated Amber Alert.
	*/
	public native Directive getDirective();

	/**
	Get the Amber Alert ID for this Amber Alert directive.
	*/
	public native long getAmberAlertId();

	/**
	Get the message timestamp for this Amber Alert directive.
	*/
	public native long getMessageTimeStamp();

	/**
	Get the Amber Alert to apply to this Amber Alert directive.
	*/
	public native AmberAlert getAmberAlert();

	//------------------------------------------------------------------------
	
	/**
	Enumerates supported Amber Alert directives, which specify how the 
	Amber Alert information embedded within an Amber Alert directive should
	be used to modify locally-held Amber Alert information.
	*/
	public enum Directive
	{
		/** Indicates the Amber Alert directive should be used to create/
			initialize an Amber Alert. */
		NEW,
		
		/** Indicates the Amber Alert directive should be used to update
			information for an Amber Alert. */
		UPDATE,
		
		/** Indicates the Amber Alert directive should be used to cancel/
			discard an Amber Alert. */
		CANCEL
	};
	
	//------------------------------------------------------------------------
	// Includes handle to an Amber Alert.
	
	public static final class AmberAlert implements com.quanotra.Common.ReferenceCountable
	{
		/**
		 * Never read in Java, as in the outer class. It is set by the private constructor and
		 * cleared in finalize().
		 */
		private int mNativeID;

		/**
		 * There is no public constructor. AmberAlert handles are obtained through
		 * AmberAlertDirective.getAmberAlert().
		 */
		private AmberAlert(int nativeID)
		{
			mNativeID = nativeID;
		}

		/**
		Release all resources associated to this Amber Alert handle.
		
		This function should be called once when you're finished with this Amber Alert
		handle.
		*/
		@Override
		protected void finalize()
		{
			// Same order as AmberAlertDirective.finalize(): the release check runs first, then the
			// handle is cleared.
			checkRelease();
			mNativeID = 0;
		}

		private native void checkRelease();

		/**
		 * A nested static class is initialized on its own, when it is first used, not when the
		 * outer class is. So each nested class needs its own initializer.
		 */
		static
		{
			initIDs();
		}

		private static native void initIDs();

		/**
		Increment the strong reference count of this Amber Alert handle by 1.
		This ensures that the internal data associated to the Amber Alert is
		retained in memory (i.e. will not be deleted to free memory resources).
		
		@see	release()
		*/
		@Override
		public native void retain();

		/**
		Decrement the strong reference count of this Amber Alert handle by 1.
		If the reference count reaches 0, the internal data associated to the
		Amber Alert may (at some later time) be deleted to free memory resources.
		
		@see	retain()
		*/
		@Override
		public native void release();

		/**
		Logs the current reference count (debug builds only).
		*/
		@Override
		public native void logRefCount();

		/**
		Get the Amber Alert target.
		*/
		public native AmberAlertTarget getTarget();

		/**
		Get the Amber Alert full message.
		*/
		public native AmberAlertFullMessage getFullMessage();

		/**
		 * equals() is not overridden, so it only tests whether two wrappers are the same Java
		 * object. Use this native method to compare the alerts themselves.
		 */
		public native boolean isSameAs(AmberAlert alert);
	};
	
	//------------------------------------------------------------------------
	// Includes handle to an Amber Alert target.

	public static final class AmberAlertTarget implements com.quanotra.Common.ReferenceCountable
	{
		private int mNativeID;

		/**
		 * There is no public constructor. Targets are obtained through AmberAlert.getTarget().
		 */
		private AmberAlertTarget(int nativeID)
		{
			mNativeID = nativeID;
		}

		/**
		Release all resources associated to this Amber Alert target handle.
		
		This function should be called once when you're finished with this Amber Alert
		target handle.
		*/
		@Override
		protected void finalize()
		{
			// Check first, then clear the handle, as in the outer class.
			checkRelease();
			mNativeID = 0;
		}

		private native void checkRelease();

		static
		{
			initIDs();
		}

		private static native void initIDs();

		/**
		Increment the strong reference count of this Amber Alert target handle by 1.
		This ensures that the internal data associated to the Amber Alert target 
		is retained in memory (i.e. will not be deleted to free memory resources).
		
		@see	release()
		*/
		@Override
		public native void retain();

		/**
		Decrement the strong reference count of this Amber Alert target handle by 1.
		If the reference count reaches 0, the internal data associated to the Amber
		Alert target may (at some later time) be deleted to free memory resources.
		
		@see	retain()
		*/
		@Override
		public native void release();

		/**
		Logs the current reference count (debug builds only).
		*/
		@Override
		public native void logRefCount();

		/**
		Determine if this Amber Alert target data structure is functionally
		equivalent to another Amber Alert target data structure.
		*/
		public native boolean isSameAs(AmberAlertTarget other);

		/**
		Get the Amber Alert state codes.
		*/
		public native List<String> getStateCodes();

		/**
		Get the Amber Alert zip codes.
		*/
		public native List<String> getZipCodes();
	};

	//------------------------------------------------------------------------
	// Includes handle to an Amber Alert full message.
	
	public static final class AmberAlertFullMessage implements com.quanotra.Common.ReferenceCountable
	{
		private int mNativeID;

		/**
		 * There is no public constructor. Full messages are obtained through
		 * AmberAlert.getFullMessage().
		 */
		private AmberAlertFullMessage(int nativeID)
		{
			mNativeID = nativeID;
		}

		/**
		Release all resources associated to this Amber Alert full message handle.
		
		This function should be called once when you're finished with this Amber Alert
		full message handle.
		*/
		@Override
		protected void finalize()
		{
			// Check first, then clear the handle, as in the outer class.
			checkRelease();
			mNativeID = 0;
		}

		private native void checkRelease();

		static
		{
			initIDs();
		}

		private static native void initIDs();

		/**
		Increment the strong reference count of this Amber Alert full message handle by 1.
		This ensures that the internal data associated to the Amber Alert full message 
		is retained in memory (i.e. will not be deleted to free memory resources).
		
		@see	release()
		*/
		@Override
		public native void retain();

		/**
		Decrement the strong reference count of this Amber Alert full message handle by 1.
		If the reference count reaches 0, the internal data associated to the Amber
		Alert full message may (at some later time) be deleted to free memory resources.
		
		@see	retain()
		*/
		@Override
		public native void release();

		/**
		Logs the current reference count (debug builds only).
		*/
		@Override
		public native void logRefCount();

		/**
		Determine if this Amber Alert full message data structure is functionally
		equivalent to another Amber Alert full message data structure.
		*/
		public native boolean isSameAs(AmberAlertFullMessage other);
		
		/**
		Get the number of additional suspects associated to this Amber Alert.
		*/
		public native int getSuspectCount();
		
		/**
		Get the requested additional suspect data associated to this 
		Amber Alert, or null if the specified index into the suspects array is invalid.
		*/
		public native Suspect getSuspect(int index);

		/**
		Get the children missing from the Amber Alert.
		*/
		public native List<AmberAlertPerson> getMissingChildren();

		//------------------------------------------------------------------------
		// Includes handle to suspect data.

		public static final class Suspect implements com.quanotra.Common.ReferenceCountable
		{
			private int mNativeID;

			/**
			 * There is no public constructor. Suspect handles are obtained through
			 * getSuspect(index), which returns null for an index that is not valid.
			 */
			private Suspect(int nativeID)
			{
				mNativeID = nativeID;
			}

			/**
			Release all resources associated to this Suspect handle.
			
			This function should be called once when you're finished with this Suspect
			handle.
			*/
			@Override
			protected void finalize()
			{
				// Check first, then clear the handle, as in the outer class.
				checkRelease();
				mNativeID = 0;
			}

			private native void checkRelease();

			static
			{
				initIDs();
			}

			private static native void initIDs();

			/**
			Increment the strong reference count of this Suspect handle by 1.
			This ensures that the internal data associated to the Suspect is
			retained in memory (i.e. will not be deleted to free memory resources).
			
			@see	release()
			*/
			@Override
			public native void retain();

			/**
			Decrement the strong reference count of this Suspect handle by 1.
			If the reference count reaches 0, the internal data associated to the Suspect
			may (at some later time) be deleted to free memory resources.
			
			@see	retain()
			*/
			@Override
			public native void release();

			/**
			Logs the current reference count (debug builds only).
			*/
			@Override
			public native void logRefCount();

			/**
			Determine if this Suspect data structure is functionally
			equivalent to another Suspect data structure.
			*/
			public native boolean isSameAs(Suspect other);
			
			/**
			Get the number of Amber Alert suspects.
			*/
			public native int getSuspectPersonCount();
			
			/**
			Get the Amber Alert suspect persons.
			*/
			public native List<AmberAlertPerson> getSuspectPersons();
			
			/**
			Get the requested suspect at the specified index into the suspects array,
			or null if the index is invalid.
			*/
			public native AmberAlertPerson getSuspectPerson(int index);
			
			/**
			Get the number of Amber Alert vehicles.
			*/
			public native int getSuspectVehicleCount();
			
			/**
			Get the Amber Alert suspect vehicles.
			*/
			public native List<AmberAlertVehicle> getSuspectVehicles();

			/**
			Get the requested vehicle at the specified index into the vehicles array,
			or null if the index is invalid.
			*/
			public native AmberAlertVehicle getSuspectVehicle(int index);
		};
	};

	//------------------------------------------------------------------------
	// Contains valid suspect Person fields.

	/**
	General version of Amber Alert PersonType data structure.
	
	All fields should be set manually.
	*/
	public static final class AmberAlertPerson
	{
		// Physical description details (all optional).
		public PhysicalDescription mPhysicalDescription;
		
		// Moniker name (optional).
		public String mPersonMonikerName;

		// Person name (all optional).
		public String mPersonSuffixName;
		public String mPersonGivenName;
		public String mPersonSurName;
		public String mPersonMiddleName;

		// Age (optional).
		public String mAge;

		// Gender code (optional).
		public String mGender;

		/**
		 * This is a plain value holder. Unlike the handle classes above, it has no finalize() and
		 * no retain() or release(). nativeConstructor() runs before the caller can assign any
		 * field. A field that neither assigns keeps Java's default of null.
		 */
		public AmberAlertPerson()
		{
			nativeConstructor();
		}

		private native void nativeConstructor();

		/**
		 * Void has no instances, so dummy can only be null. Its type only keeps this private
		 * (Void, int) signature separate from the public constructor.
		 */
		private AmberAlertPerson(Void dummy, int nativeID)
		{
			nativeConstructor(dummy, nativeID);
		}

		/**
		 * Initializing the class runs initIDs() before either constructor can be used.
		 */
		static
		{
			initIDs();
		}

		private static native void initIDs();

		private native void nativeConstructor(Void dummy, int nativeID);

		//------------------------------------------------------------------------
		// Contains valid physical description fields.

		/**
		General version of Amber Alert PersonPhysicalDescriptionType data structure.
		
		All fields should be set manually.
		*/
		public static final class PhysicalDescription
		{
			// Description information (all fields optional).
			public String mDescription;
			public Picture mPicture;

			// Height.
			public String mHeight;
			
			// Weight.
			public String mWeight;

			// Color codes (all optional).
			public String mPersonEyeColorCode;
			public String mPersonHairColorCode;
			public String mPersonSkinToneCode;

			/**
			 * Same pattern as AmberAlertPerson: a public constructor for values built in Java, and
			 * no reference counting.
			 */
			public PhysicalDescription()
			{
				nativeConstructor();
			}

			private native void nativeConstructor();

			/**
			 * dummy is always null, because Void cannot be instantiated. It only makes the
			 * signature distinct.
			 */
			private PhysicalDescription(Void dummy, int nativeID)
			{
				nativeConstructor(dummy, nativeID);
			}

			static
			{
				initIDs();
			}

			private static native void initIDs();

			private native void nativeConstructor(Void dummy, int nativeID);

			//------------------------------------------------------------------------
			// Contains valid picture fields.

			/**
			General version of Amber Alert PictureType data structure.
			
			All fields should be set manually.
			*/
			public static final class Picture
			{
				public String mPictureDescription;
				public long mImageHeight;
				public long mImageWidth;
				
				/**
				 * Fields that are not set keep their Java defaults: null for mPictureDescription
				 * and 0 for both image dimensions, unless nativeConstructor() assigns them.
				 */
				public Picture()
				{
					nativeConstructor();
				}

				private native void nativeConstructor();

				/**
				 * dummy is always null, because Void cannot be instantiated. It only makes the
				 * signature distinct.
				 */
				private Picture(Void dummy, int nativeID)
				{
					nativeConstructor(dummy, nativeID);
				}

				static
				{
					initIDs();
				}

				private static native void initIDs();

				private native void nativeConstructor(Void dummy, int nativeID);
			};
		};
	};
	
	//------------------------------------------------------------------------
	// Contains valid Amber Alert Vehicle fields.

	/**
	General version of Amber Alert VehicleType data structure.
	
	All fields should be set manually.
	*/
	public static final class AmberAlertVehicle
	{
		// Vehicle Description (optional).
		public String mVehicleDescription;
		
		// Vehicle Make Code (optional).
		public String mVehicleMakeCode;
		
		// Vehicle Model Year Text (optional).
		public String mVehicleModelYearText;
		
		// VehicleModelCode (optional).
		public String mVehicleModelCode;
		
		// Vehicle Style Code (optional).
		public String mVehicleStyleCode;
		
		// Vehicle Primary Color Code (optional).
		public String mVehicleColorPrimaryCode;
		
		// Vehicle Secondary Color Code (optional).
		public String mVehicleColorSecondaryCode;
		
		// License Plate Pair (optional).
		public LicencePlate mLicensePlate;

		/**
		 * This is a value holder like AmberAlertPerson: no finalize() and no reference counting.
		 */
		public AmberAlertVehicle()
		{
			nativeConstructor();
		}

		private native void nativeConstructor();

		/**
		 * dummy is always null, because Void cannot be instantiated. It only makes the signature
		 * distinct.
		 */
		private AmberAlertVehicle(Void dummy, int nativeID)
		{
			nativeConstructor(dummy, nativeID);
		}

		static
		{
			initIDs();
		}

		private static native void initIDs();

		private native void nativeConstructor(Void dummy, int nativeID);

		//------------------------------------------------------------------------
		// Contains valid license plate fields.

		/**
		General version of Amber Alert LicencePlateType data structure.
		
		All fields should be set manually.
		*/
		public static final class LicencePlate
		{
			// License Plate State (optional).
			public String LicensePlateState;
			
			// License Plate Text (optional).
			public String LicensePlateText;
			
			/**
			 * The field names in this class have no m prefix, unlike the rest of the file. Use
			 * them exactly as spelled.
			 */
			public LicencePlate()
			{
				nativeConstructor();
			}

			private native void nativeConstructor();

			/**
			 * dummy is always null, because Void cannot be instantiated. It only makes the
			 * signature distinct.
			 */
			private LicencePlate(Void dummy, int nativeID)
			{
				nativeConstructor(dummy, nativeID);
			}

			static
			{
				initIDs();
			}

			private static native void initIDs();

			private native void nativeConstructor(Void dummy, int nativeID);
		};
	};
};

/* -EML_CPP_END- */
