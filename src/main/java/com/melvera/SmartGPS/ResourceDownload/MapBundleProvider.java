/*
 * Finds, downloads and unpacks the newest suitable map bundle. getFileList reads the shared
 * resource list, lets the version checker pick one key and caches that single BundleFile with its
 * version code. The download lands in a temporary directory inside the destination. The post
 * processor unzips it into the destination, deletes the zip and the temporary directory, saves the
 * version code and tells the listener. getFileList must fill the list before getPostProcessor can
 * return anything. The list and version code survive parcelling; the Context does not.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.UnzipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a .zip file containing a map bundle unpacked to the destination directory: the map twin of
 * ResourceBundleProvider. It reads the same resource list from the resources server and keeps its own
 * saved bundle version code.
 */
public final class MapBundleProvider extends BundleProvider {
    private static final String LOG_TAG = "MapBundleProvider";

    /**
     * Created under saveTo, so the temporary directory sits inside the destination the zip is
     * unpacked into.
     */
    private final static String TEMPORARY_SAVE_DIR = "maps_new_";    //Save bundle to this temporary directory first

    //Preference to get currently saved map bundle version code
    private final static String KEY_SAVED_BUNDLE_VERSION_CODE = "MapBundleVersionChecker.KEY_SAVED_BUNDLE_VERSION_CODE";

    private final List<BundleFile> mUrlList;
    private final File mTemporarySavePath;
    private final File mDestinationPath;
    /**
     * Zero until getFileList picks a bundle; only a positive value is saved after unpacking.
     */
    private int mProvidedMapVersionCode;

    public MapBundleProvider(final Context context, File saveTo) {
        setContext(context);
        mTemporarySavePath = new File(saveTo, TEMPORARY_SAVE_DIR);
        mDestinationPath = saveTo;
        mUrlList = new ArrayList<>();
    }

    @Override
    public File getSavePath() {
        return mTemporarySavePath;
    }

    @Override
    public DownloadType getType() {
        return DownloadType.MAPS;
    }

    @Override
    public int getTotalFilesCount() {
        return mUrlList.size();
    }

    @Override
    public long getTotalLength() {
        // Sums the cached entries, so it is 0 before getFileList has found a bundle.
        long length = 0;
        for (BundleFile file : mUrlList) {
            length += file.getLength();
        }
        return length;
    }

    /**
     * Cached like ResourceBundleProvider.getFileList: holds at most the one newest suitable bundle.
     */
    @Override
    public List<BundleFile> getFileList() throws IOException {
        // Only a non-empty list counts as cached; an empty result queries the server again on the
        // next call.
        if (!mUrlList.isEmpty()) {
            return mUrlList;
        }

        SparseArray<BundleFile> fileMap = ResourceBundleProvider.getResourceFilesMap(getContext());
        // When no key suits, SparseArray.get returns null and the list stays empty.
        int suitableKey = getBundleVersionChecker().getSuitableResourceKey(fileMap);
        BundleFile mapFile = fileMap.get(suitableKey);
        if (mapFile != null) {
            Logger.i(LOG_TAG, "Has new map bundle version: " + suitableKey);
            mProvidedMapVersionCode = suitableKey;
            mUrlList.add(mapFile);
        }
        return mUrlList;
    }

    @Override
    public void cleanupFailedDownloads(List<BundleFile> failedFiles) {
        for (BundleFile bundleFile : failedFiles) {
            // File.delete only returns false for a file that is missing, so unknown names are
            // skipped.
            new File(mTemporarySavePath, bundleFile.getName()).delete();
        }
    }

    @Override
    public boolean requirePostProcess() {
        return true;
    }

    @Override
    public Runnable getPostProcessor() {
        // Empty when getFileList was never called on this instance or found no newer bundle.
        if (mUrlList.isEmpty()) {
            Logger.e(LOG_TAG, "no maps available");
            return null;
        }

        UnzipUtil.IUnzipProgressListener unzipProgressListener = new UnzipUtil.IUnzipProgressListener() {
            @Override
            public void onCompletion(File zipFile, File destDirectory) {
                // The zip is removed first, since File.delete only removes the temporary directory
                // once it holds nothing.
                zipFile.delete();
                mTemporarySavePath.delete();    // only removed once empty
                // Runs only on a successful unpack, so a failed unzip leaves the saved version
                // code unchanged.
                if (mProvidedMapVersionCode > 0) {
                    getBundleVersionChecker().saveResourceBundleVersionCode(mProvidedMapVersionCode);
                }
                if (mPostProcessProgressListener != null) {
                    mPostProcessProgressListener.onCompletion();
                }
            }

            @Override
            public void onFailure(File zipFile, File destDirectory) {
                if (mPostProcessProgressListener != null) {
                    mPostProcessProgressListener.onFailure();
                }
            }
        };

        // Only the first entry is unpacked; getFileList adds at most one.
        File mapZipFile = new File(mTemporarySavePath, mUrlList.get(0).getName());
        return new ResourceBundleProvider.UnzipPostProcessor(mapZipFile, mDestinationPath, unzipProgressListener);
    }

    @Override
    public int getPostProcessorDescription() {
        return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_UNPACKING_TEXT;
    }

    @Override
    public int getMessageIDForType(MessageType type) {
        switch (type) {
            case STARTED:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_STARTED_TEXT;
            case STOPPED:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_STOPPED_TEXT;
            case FAILED:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_FAILED_TEXT;
            case FINISHED:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_FINISHED_TEXT;
            case DOWNLOADING:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_DOWNLOADING_TEXT;
            case VERIFYING:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_VERIFYING_TEXT;
        }
        // Any MessageType not listed above has no text and yields 0.
        return 0;
    }

    @Override
    public int getMessageIDForType(FailedType type) {
        switch (type) {
            case INSUFFICIENT_STORAGE:
                return R.string.ID_BUNDLE_DOWNLOAD_ERROR_INSUFFICIENT_STORAGE;
            case FAILED_NETWORK_CANNOT_CONNECT:
                return R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_CANNOT_CONNECT;
            case FAILED_NETWORK_LOST:
                return R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_LOST;
            // Other failure kinds use the generic failure text, e.g. FailedType maps through
            // MessageType.FAILED.
            default:
                return getMessageIDForType(MessageType.FAILED);
        }
    }

    @Override
    public String getVersionCheckerSavedKey() {
        return KEY_SAVED_BUNDLE_VERSION_CODE;
    }

    @Override
    public ResourceBundleVersionChecker getBundleVersionChecker() {
        // Fails for an instance restored from a parcel until setContext has been called, because
        // the parcel constructor does not restore the Context.
        Assert.assertNotNull(getContext());
        return new ResourceBundleVersionChecker(getContext(), this);
    }

    @Override
    public boolean checkForUpdates() throws IOException {
        // Fills the cached list as a side effect, so a true result means getPostProcessor can
        // build an unzipper.
        return !getFileList().isEmpty();
    }

    public static final Parcelable.Creator<MapBundleProvider> CREATOR = new Parcelable.Creator<MapBundleProvider>() {
        public MapBundleProvider createFromParcel(Parcel in) {
            return new MapBundleProvider(in);
        }

        public MapBundleProvider[] newArray(int size) {
            return new MapBundleProvider[size];
        }
    };

    /**
     * Same parcel layout as ResourceBundleProvider; the Context is not restored.
     */
    public MapBundleProvider(Parcel in) {
        // Must read in the exact order writeToParcel writes: temporary path, destination, version
        // code, list count, then each file.
        mTemporarySavePath = (File) in.readSerializable();
        mDestinationPath = (File) in.readSerializable();
        mProvidedMapVersionCode = in.readInt();
        mUrlList = new ArrayList<>();
        int urlListCount = in.readInt();
        for (int i = 0; i < urlListCount; i++) {
            mUrlList.add((BundleFile) in.readParcelable(getClass().getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(mTemporarySavePath);
        out.writeSerializable(mDestinationPath);
        // Written so a restored provider still saves the right version code after unpacking.
        out.writeInt(mProvidedMapVersionCode);
        out.writeInt(mUrlList.size());
        for (BundleFile file : mUrlList) {
            out.writeParcelable(file, flags);
        }
    }
}
