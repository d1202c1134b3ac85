package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

/** "Represents a junction sign."
  */
public final class Sign implements ReferenceCountable
{
	/** "An element of the sign."
	  */
	public static final class Element
	{
		/**
		 * Element is initialised separately from Sign: initialising either class does not run the
		 * other's static block.
		 */
		static
		{
			initIDs();
		}


		/** "Creates an element object from the provided type and text. This constructor initialises only mType and mText members."
		  * 
		  * @param type - element type
		  * @param text - text displayed on sign
		  */
		public Element(
			Type    type,
			String  text)
		{
			nativeConstructor(type, text);
		}

		/**
		 * Calls no native code, so mText and mType stay null. Being private, it is reachable only
		 * from inside Sign or from native or reflective code.
		 */
		private Element()
		{

		}
		/**
		 * The Void argument can only be null; it only separates this signature from the other
		 * constructors.
		 */
		private Element(
			Void  zero_args,  // distinguish from public zero-args constructor
			int   native_id)
		{
			nativeConstructor(zero_args, native_id);
		}


		private static native void initIDs();

		private native void nativeConstructor(
			Type    type,
			String  text);

		private native void nativeConstructor(
			Void  zero_args,  // distinguish from public zero-args constructor
			int   native_id);


		/** "Type of element"
		  */
		public enum Type
		{
			/** "Type unknown or N/A"
			  */
			TYPE_UNKNOWN,
			/** "Exit number"
			  */
			TYPE_EXIT_NUMBER,
			/** "Directional text with destination"
			  */
			TYPE_TOWARD_ROUTE,
			/** "Directional text with branch name"
			  */
			TYPE_BRANCH_ROUTE,
			/** "Directional text with destination only"
			  */
			TYPE_TOWARD,
			/** "Directional text with branch name only"
			  */
			TYPE_BRANCH
		}


		/** "Element text"
		  */
		public String  mText;

		/** "Element type"
		  */
		public Type  mType;

	}


	static
	{
		initIDs();
	}


	/**
	 * This is the only Sign constructor, and it is private, so Java callers elsewhere cannot
	 * create a Sign. Instances carry the native id given here.
	 */
	private Sign(
		int  native_id)
	{
		mNativeID = native_id;
	}


	/**
	 * The JVM calls finalize at most once per object, after the collector finds it unreachable;
	 * when that happens is not guaranteed.
	 */
	@Override
	protected void finalize()
	{
		// checkRelease runs before the id is cleared, so the field still holds the constructor's
		// value during the call. Keep this order.
		checkRelease();
		mNativeID = 0;
	}


	private static native void initIDs();

	private native void checkRelease();


	/** "Returns whether the compared object is same as this object. Normally used to test whether two sequential signs are the
	  * same or to keep track when the displayed sign changes."
	  * 
	  * @param other - the other sign object to compare to
	  * 
	  * @return a boolean value stating the equivalence of two objects.
	  */
	public native boolean isSameAs(
		Sign  other);

	/** "Returns the number of elements in the sign vector."
	  * 
	  * @return the number of elements in the sign vector.
	  */
	public native short getNumElements();

	/** "Returns a copy of specified sign element."
	  * 
	  * @param element_no - element index
	  * 
	  * @return a copy of specified sign element.
	  */
	public native Element getElement(
		short  element_no);

	/** "Returns the number of shields in the vector of shields."
	  * 
	  * @return the number of shields in the vector of shields.
	  */
	public native short getNumShields();

	/** "Returns a copy of the specified sign shield."
	  * 
	  * @param shield_no - shield id
	  * 
	  * @return a copy of the specified sign shield.
	  */
	public native Shield getShield(
		short  shield_no);

	/** "Returns the first lane number attached to the sign. If lane guidance is not being given, or if the provider cannot tell
	  * which lanes correspond to this sign, 0 should be returned."
	  * 
	  * @return the first lane number attached to the sign.
	  */
	public native short getStartLaneNo();

	/** "Returns the last lane number attached to the sign. If lane guidance is not being given, or if the provider cannot tell
	  * which lanes correspond to this sign, 0 should be returned."
	  * 
	  * @return the last lane number attached to the sign.
	  */
	public native short getEndLaneNo();

	/** "Returns the number of lanes attached to the sign. If lane guidance is not being given, or if the provider cannot tell
	  * which lanes correspond to this sign, 0 should be returned. This number should always be the difference between the first
	  * and last lane numbers plus one."
	  * 
	  * @return the number of lanes attached to the sign.
	  */
	public native short getNumLanes();


	/**
	 * All three ReferenceCountable methods are native; no Java code in this class counts
	 * references.
	 */
	@Override
	public native void retain();
	@Override
	public native void release();
	@Override
	public native void logRefCount();


	/**
	 * Set only by the constructor and set to 0 in finalize; no Java code in this class reads it.
	 */
	private int mNativeID;
}
