/*
 * Wraps the mapsafe API objects in storage-interface adapters and keeps static, per-class tables
 * of call counts and summed times, which can be appended to a log file. Subclasses bracket each
 * delegated call with beginBlock and endBlock and use the wrap helpers to convert returned library
 * objects and lists into wrappers. The tables are shared by every instance and keyed by class.
 * setProfilingLogFileName must be called before dumpAllProfiles if anything is to be written. Each
 * dump zeroes the counters it reports.
 */
package com.quanotra.SmartEco.Persistence.ProfiledMapSafe;

import com.quarerex.mapsafe.api.Address;
import com.quarerex.mapsafe.api.Attribute;
import com.quarerex.mapsafe.api.Geometry;
import com.quarerex.mapsafe.api.Item;
import com.quarerex.mapsafe.api.Safe;
import com.quanotra.SmartEco.Persistence.StorageAttribute;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageSafe;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class ProfiledBase {
	private static final boolean MAPSAFE_PROFILING_ENABLED = false;
	private static String mProfilingLogFileName = null;
	private static Writer mProfilingLogWriter = null;

	private static class ProfileData {
		int[] mCallCounts;
		long[] mTotalCallTimes;
		String[] mIndexNames;
	}
	private static Map<String, ProfileData> mProfilingData = null;

	/**
	 * Creates the TreeMap on first use, which is why dumps list classes in sorted key order.
	 * Entries are keyed by srcClass.toString(), so all instances of one class share one entry. The
	 * first caller's indexNames fix the array lengths; a later call for the same class with
	 * different names gets the existing entry back unchanged.
	 */
	static ProfileData getProfileData(Class<?> srcClass, String[] indexNames) {
		if (mProfilingData == null)
			mProfilingData = new TreeMap<String,ProfileData>();
		ProfileData retVal = mProfilingData.get(srcClass.toString());
		if (retVal == null) {
			retVal = new ProfileData();
			retVal.mTotalCallTimes = new long[indexNames.length];
			retVal.mCallCounts = new int[indexNames.length];
			retVal.mIndexNames = indexNames;
			mProfilingData.put(srcClass.toString(), retVal);
		}
		return retVal;
	};

	/**
	 * Zeroes the counters in place and keeps every entry and its names, so existing ProfileData
	 * references stay valid.
	 */
	public static void clearAllProfiles() {
		if (mProfilingData != null) {
			for (Map.Entry<String, ProfileData> currentEntry : mProfilingData.entrySet()) {
				long[] totalCallTimes = currentEntry.getValue().mTotalCallTimes;
				int[] callCounts = currentEntry.getValue().mCallCounts;
				for (int lineIndex=0; lineIndex<callCounts.length; ++lineIndex) {
					callCounts[lineIndex] = 0;
					totalCallTimes[lineIndex] = 0;
				}
			}
		}
	}

	/**
	 * Closes and drops any open writer so the next dump reopens the file under the new name. A
	 * close failure is only printed, and the writer is dropped anyway. A null name makes later
	 * dumps discard the data instead of writing it.
	 */
	public static synchronized void setProfilingLogFileName(String logFileName) {
		mProfilingLogFileName = logFileName;
		if (mProfilingLogWriter != null) {
			try { mProfilingLogWriter.close(); } catch (IOException e) { e.printStackTrace(); }
			mProfilingLogWriter = null;
		}
	}

	/**
	 * Opens the writer lazily in append mode and keeps it open across dumps. With no file name
	 * set, or if opening fails, the counters are cleared so they do not carry into the next dump.
	 */
	public static synchronized void dumpAllProfiles(String dumpDescription) {
		if (mProfilingData != null) {
			if (mProfilingLogWriter == null) {
				if (mProfilingLogFileName == null) {
					clearAllProfiles();
					return;
				}
				File mapSafeInfoFile = new File(mProfilingLogFileName);
				try { mProfilingLogWriter = new FileWriter(mapSafeInfoFile, true); }
				catch (IOException e) { e.printStackTrace(); clearAllProfiles(); return; }
			}
			// On a write failure the stack trace is printed and every counter is zeroed, but the
			// writer stays set and is reused by the next dump.
			try {
				mProfilingLogWriter.write("Starting profiling data dump for \"" + dumpDescription + "\".\n");
				long totalTime=0;
				for (Map.Entry<String, ProfileData> currentEntry : mProfilingData.entrySet()) {
					long[] totalCallTimes = currentEntry.getValue().mTotalCallTimes;
					int[] callCounts = currentEntry.getValue().mCallCounts;
					String[] indexNames = currentEntry.getValue().mIndexNames;
					String className = currentEntry.getKey();
					for (int lineIndex=0; lineIndex<callCounts.length; ++lineIndex) {
						// Rows with a zero call count are skipped. Each reported row is reset
						// right after it is read, so a row is never reported twice.
						if (callCounts[lineIndex] != 0) {
							String s = indexNames[lineIndex];
							long l=totalCallTimes[lineIndex];
							int i=callCounts[lineIndex];
							double d=totalCallTimes[lineIndex] / 1000000.0;
							// For example, l = 3000000 over i = 4 calls gives d = 3.0 and d1 =
							// 0.75.
							double d1=(totalCallTimes[lineIndex] / 1000000.0) / callCounts[lineIndex];
							totalTime += totalCallTimes[lineIndex];
							callCounts[lineIndex] = 0;
							totalCallTimes[lineIndex] = 0;
							mProfilingLogWriter.write(
								className + "\t" + s + "\t" + l + "\t" + i + "\t" + d + "\t" + d1 + "\n");
						}
					}
				}
				// The total sums only the rows written in this dump. The empty fields keep the
				// call-count and average columns aligned with the rows above.
				mProfilingLogWriter.write("\tTotal\t" + totalTime + "\t\t" + (totalTime / 1000000.0) + "\t\n");
				mProfilingLogWriter.flush();
			} catch(IOException e) { e.printStackTrace(); clearAllProfiles(); }
		}
	}


	long mBlockStartTime;

	ProfileData mProfileData=null;

	int mCurrentProfileBlock=-1;

	// Profiling hooks; they do nothing while profiling is disabled.
	ProfiledBase(String[] indexNames) {
	}

	void beginBlock(int blockCode) {
	}

	void endBlock() {
	}

	/**
	 * A null list gives null, and otherwise a new list of the same size and order. Each element
	 * goes to the wrapper constructor without the null check the single-object overloads make.
	 */
	protected List<StorageSafe> wrapSafe(List<Safe> srcVal) {
		List<StorageSafe> retVal;
		if (srcVal == null) {
			retVal = null;
		} else {
			retVal = new java.util.ArrayList<StorageSafe>(srcVal.size());
			for (Safe currentVal : srcVal) {
				retVal.add(new ProfiledMapSafeSafe(currentVal));
			}
		}
		return retVal;
	}

	protected List<StorageItem> wrapItem(List<Item> srcVal) {
		List<StorageItem> retVal;
		if (srcVal == null) {
			retVal = null;
		} else {
			retVal = new java.util.ArrayList<StorageItem>(srcVal.size());
			for (Item currentVal : srcVal) {
				retVal.add(new ProfiledMapSafeItem(currentVal));
			}
		}
		return retVal;
	}

	protected List<StorageAttribute> wrapAttribute(List<Attribute> srcVal) {
		List<StorageAttribute> retVal;
		if (srcVal == null) {
			retVal = null;
		} else {
			retVal = new java.util.ArrayList<StorageAttribute>(srcVal.size());
			for (Attribute currentVal : srcVal) {
				retVal.add(new ProfiledMapSafeAttribute(currentVal));
			}
		}
		return retVal;
	}

	/**
	 * A null object maps to null, so an absent library result passes straight through. Every call
	 * builds a new wrapper, so two wrappers of one object are distinct instances.
	 */
	protected ProfiledMapSafeSafe wrapSafe(Safe srcVal) {
		return (srcVal == null) ? null : new ProfiledMapSafeSafe(srcVal);
	}

	protected ProfiledMapSafeItem wrapItem(Item srcVal) {
		return (srcVal == null) ? null : new ProfiledMapSafeItem(srcVal);
	}

	protected ProfiledMapSafeAttribute wrapAttribute(Attribute srcVal) {
		return (srcVal == null) ? null : new ProfiledMapSafeAttribute(srcVal);
	}

	protected ProfiledMapSafeGeometry wrapGeometry(Geometry srcVal) {
		return (srcVal == null) ? null : new ProfiledMapSafeGeometry(srcVal);
	}

	protected ProfiledMapSafeAddress wrapAddress(Address srcVal) {
		return (srcVal == null) ? null : new ProfiledMapSafeAddress(srcVal);
	}

}
