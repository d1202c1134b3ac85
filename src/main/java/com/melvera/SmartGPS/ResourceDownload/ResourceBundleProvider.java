/*
 * Finds, downloads and unpacks the newest compatible resource bundle, a single .zip file.
 * getFileList reads an XML list of bundles from the resources server into a map keyed by version
 * code. It asks ResourceBundleVersionChecker which key to use and caches that one BundleFile in
 * mUrlList, so later calls skip the server. The zip is downloaded into a temporary subdirectory.
 * getPostProcessor returns a Runnable that unzips it into the destination, deletes the zip and
 * stores the version code in preferences once the unzip completes. The object is Parcelable, and
 * only the paths, the version code and mUrlList are written to the Parcel.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.SparseArray;
import android.util.Xml;

import com.melvera.SmartGPS.R;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.UnzipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provides a .zip file containing a set of resources unpacked to the destination directory
 */
public final class ResourceBundleProvider extends BundleProvider {
    private static final String TAG = "ResourceBundleProvider";

    /**
     * Resolved under saveTo in the constructor; getSavePath hands it out as the download target,
     * and cleanupFailedDownloads and getPostProcessor look files up by name here.
     */
    private final static String TEMPORARY_SAVE_DIR = "resources_new_";    //Save bundle to this temporary directory first
    /**
     * getFileList checks only this subdirectory of the destination to decide whether the stored
     * version code still matches what is on disk.
     */
    private final static String RESOURCES_SAVE_DIR = "resources";    //Save resources directly to this directory

    //Preference to get currently saved "resources" bundle version code
    private final static String KEY_SAVED_BUNDLE_VERSION_CODE = "ResourceBundleVersionChecker.KEY_SAVED_BUNDLE_VERSION_CODE";

    /**
     * getFileList adds at most one entry, and only while the list is empty, so a non-empty list
     * doubles as a cache of the chosen bundle.
     */
    private final List<BundleFile> mUrlList;
    private final File mTemporarySavePath;
    private final File mDestinationPath;
    private BundleFile mSuitableResourceFile;
    /**
     * Stays 0 until getFileList picks a bundle; the unzip completion callback saves it only when
     * it is above 0.
     */
    private int mProvidedResourceVersionCode;

    /**
     * saveTo is the unzip destination, and the temporary download directory sits inside it; the
     * list starts empty until getFileList fills it.
     */
    public ResourceBundleProvider(final Context context, File saveTo) {
        setContext(context);
        mTemporarySavePath = new File(saveTo, TEMPORARY_SAVE_DIR);
        mDestinationPath = saveTo;
        mUrlList = new ArrayList<>();
        Logger.i(TAG, "Creating an empty url list");
    }

    @Override
    public File getSavePath() {
        // Downloads go to the temporary directory, which keeps the zip apart from the unpacked
        // resources until the post-processor runs.
        return mTemporarySavePath;
    }

    @Override
    public DownloadType getType() {
        return DownloadType.RESOURCES;
    }

    @Override
    public int getTotalFilesCount() {
        return mUrlList.size();
    }

    @Override
    public long getTotalLength() {
        // -1 means getFileList has not found a bundle in this instance.
        if (mSuitableResourceFile != null) {
            return mSuitableResourceFile.getLength();
        }
        return -1;
    }

    @Override
    public List<BundleFile> getFileList() throws IOException {
        // Returns the cached choice so repeated calls, such as checkForUpdates followed by the
        // download itself, do not query the server again.
        if (!mUrlList.isEmpty()) {
            Logger.i(TAG, "getFileList returning non-empty URL list");
            return mUrlList;
        }

        Logger.i(TAG, "getFileList running");

        //If the resources-directory has gone missing, we should download it again
        File resourceDirectory = new File(mDestinationPath, RESOURCES_SAVE_DIR);
        // Resetting the stored code to -1 lets every server version up to the app's version count
        // as newer. In developer builds saveResourceBundleVersionCode skips the write, so no reset
        // happens there.
        if (!resourceDirectory.exists() ||
            (resourceDirectory.listFiles().length == 0))
        {
            Logger.w(TAG, "Resources directory has gone missing, cleanup saved version");
            ResourceBundleVersionChecker versionChecker = getBundleVersionChecker();
            versionChecker.saveResourceBundleVersionCode(-1);
        }

        //Check the server for updates
        //Use the highest available version code
        SparseArray<BundleFile> fileMap;
        int suitableKey;
        BundleFile resourceFile;

        // Example: stored code 5, app version 12, server keys 4, 7, 13. Key 4 is not newer than 5,
        // key 7 is newer and not above 12, and key 13 is above 12, so 7 is chosen. A result equal
        // to the stored code comes back as -1.
        try {
            fileMap = getResourceFilesMap(getContext());
            suitableKey = getBundleVersionChecker().getSuitableResourceKey(fileMap);
            resourceFile = fileMap.get(suitableKey);
        } catch(IOException e) {
            // Logged and rethrown so checkForUpdates and its callers receive the failure.
            Logger.e(TAG, "IOException during getFileList, throwing: " + e.getMessage());
            throw e;
        }

        // Null means no newer compatible bundle; the list stays empty, so checkForUpdates reports
        // false.
        if (resourceFile != null) {
            Logger.i(TAG, "Has new resource bundle version: " + suitableKey);
            mProvidedResourceVersionCode = suitableKey;
            mSuitableResourceFile = resourceFile;
            mUrlList.add(mSuitableResourceFile);
        } else {
            Logger.w(TAG, "Failed to find a resource file to add to the file list");
        }

        return mUrlList;
    }

    @Override
    public void cleanupFailedDownloads(List<BundleFile> failedFiles) {
        // Each failed file is deleted by name from the temporary directory, and the result of
        // delete is ignored.
        for (BundleFile bundleFile : failedFiles) {
            File fileToDelete = new File(mTemporarySavePath, bundleFile.getName());
            fileToDelete.delete();
        }
    }

    @Override
    public boolean requirePostProcess() {
        return true;
    }

    @Override
    public Runnable getPostProcessor() {
        if (mUrlList.isEmpty()) {
            Logger.e(TAG, "no resources available");   //Should never occur, but just in case..
            return null;
        }

        // Completion removes the zip, then its directory if that is now empty, then records the
        // version and notifies the listener. Failure only notifies the listener.
        UnzipUtil.IUnzipProgressListener unzipProgressListener = new UnzipUtil.IUnzipProgressListener() {
            @Override
            public void onCompletion(File zipFile, File destDirectory) {
                Logger.v(TAG, "Unzip completed");

                //Delete the .zip-file and directory
                zipFile.delete();
                // listFiles returns null when the path is not a readable directory, and the
                // directory is then left in place.
                File zipFileDir = zipFile.getParentFile();
                if (zipFileDir != null && zipFileDir.listFiles() != null && zipFileDir.listFiles().length == 0) {
                    zipFileDir.delete();
                }

                // The version is stored only after a successful unzip, so after a failure the old
                // code remains and the next check offers the same bundle again.
                if (mProvidedResourceVersionCode > 0) {
                    Logger.i(TAG, "Saving resource bundle version code: " + mProvidedResourceVersionCode);
                    getBundleVersionChecker().saveResourceBundleVersionCode(mProvidedResourceVersionCode);
                }

                if (mPostProcessProgressListener != null) {
                    mPostProcessProgressListener.onCompletion();
                }
            }

            @Override
            public void onFailure(File zipFile, File destDirectory) {
                Logger.v(TAG, "Unzip failed");
                if (mPostProcessProgressListener != null) {
                    mPostProcessProgressListener.onFailure();
                }
            }
        };

        // Only the first list entry is unpacked, looked up in the temporary directory where it was
        // downloaded.
        String resourceFileName = mUrlList.get(0).getName();
        File resourceZipFile = new File(mTemporarySavePath, resourceFileName);

        return new UnzipPostProcessor(resourceZipFile, mDestinationPath, unzipProgressListener);
    }

    @Override
    public int getPostProcessorDescription() {
        return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_UNPACKING_TEXT;
    }

    @Override
    public int getMessageIDForType(MessageType type) {
        // MessageType values without a case here yield 0.
        int returnID = 0;

        switch(type) {
            case STARTED:
                returnID = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_STARTED_TEXT;
                break;

            case STOPPED:
                returnID = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_STOPPED_TEXT;
                break;

            case FAILED:
                returnID = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_FAILED_TEXT;
                break;

            case FINISHED:
                returnID = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_FINISHED_TEXT;
                break;

            case DOWNLOADING:
                returnID = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_DOWNLOADING_TEXT;
                break;

            case VERIFYING:
                returnID = R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_VERIFYING_TEXT;
                break;
        }

        return returnID;
    }

    @Override
    public int getMessageIDForType(FailedType type) {
        int returnID;

        // Failure types without their own text fall back to the generic FAILED message.
        switch(type) {

            case INSUFFICIENT_STORAGE:
                returnID = R.string.ID_BUNDLE_DOWNLOAD_ERROR_INSUFFICIENT_STORAGE;
                break;

            case FAILED_NETWORK_CANNOT_CONNECT:
                returnID = R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_CANNOT_CONNECT;
                break;

            case FAILED_NETWORK_LOST:
                returnID = R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_LOST;
                break;

            default:
                returnID = getMessageIDForType(MessageType.FAILED);
                break;
        }

        return returnID;
    }

    @Override
    public String getVersionCheckerSavedKey() {
        return KEY_SAVED_BUNDLE_VERSION_CODE;
    }

    @Override
    public ResourceBundleVersionChecker getBundleVersionChecker() {
        // Builds a new checker on each call. It reads and writes preferences under
        // getVersionCheckerSavedKey, so a context must have been set.
        Assert.assertNotNull(getContext());
        return new ResourceBundleVersionChecker(getContext(), this);
    }

    @Override
    public boolean checkForUpdates() throws IOException {
        // A non-empty list from getFileList means an update is available. The cached list makes a
        // second call return the same answer without a network request.
        ArrayList<BundleFile> files = new ArrayList<>();

        files.addAll(getFileList());

        return (!files.isEmpty());
    }

    /**
     * The server URL must use https, otherwise the cast to HttpsURLConnection throws
     * ClassCastException. A parse failure, including a connection dropped while reading, throws
     * IOException.
     */
    static SparseArray<BundleFile> getResourceFilesMap(Context context) throws IOException {
        SparseArray<BundleFile> result;

        //The URL to the XML-list
        URL resListURL = new URL(ServerURLProvider.getServerURL(ServerURLProvider.ServerType.ResourcesServer) + context.getString(R.string.RESLIST_PATH));

        //Open the HTTP connection
        HttpsURLConnection urlConnection = (HttpsURLConnection) resListURL.openConnection();
        try {

            ResourceListXMLHandler resourceListXMLHandler = new ResourceListXMLHandler(context);
            // A null result from parse signals any parse error. It becomes an IOException here,
            // and the finally block still disconnects.
            if (resourceListXMLHandler.parse(urlConnection.getInputStream()) == null) {
                throw new IOException("Failed to parse ResourceList XML");
            }
            result = resourceListXMLHandler.getFileMap();

        } finally {
            // close the HttpUrlConnection
            urlConnection.disconnect();
        }
        return result;
    }

    /**
     * android.sax callbacks fill mFileMap. The start listener saves one File element's attributes
     * in the mCurrent fields, and the end-text listener uses them with the element's text, the
     * file name, to append an entry.
     */
    static class ResourceListXMLHandler extends DefaultHandler {
        private final SparseArray<BundleFile> mFileMap = new SparseArray<>();
        private Context mContext;
        private long mCurrentFileLength;
        private CharSequence mCurrentFileMD5;
        private Integer mCurrentVersionCode;

        public ResourceListXMLHandler(Context context) {
            mContext = context;
        }

        public SparseArray<BundleFile> getFileMap() {
            return mFileMap;
        }

        public SparseArray<BundleFile> parse(InputStream is) {
            //Specify the XML namespace that we expect to find and the root element
            final String ns = mContext.getString(R.string.RESLISTRESULT_NS);
            // Expects root ResourceListResult, then ResourceBundles, then File. requireChild makes
            // android.sax reject a ResourceBundles element that has no File child.
            RootElement root = new RootElement(ns, "ResourceListResult");

            //Prepare the listeners for the File-element
            Element resFile = root.getChild(ns, "ResourceBundles").requireChild(ns, "File");
            resFile.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mCurrentFileMD5 = attributes.getValue("md5");
                    // A missing or non-numeric length or versionCode throws NumberFormatException,
                    // which ends the parse via the catch below and yields null.
                    mCurrentFileLength = Long.valueOf(attributes.getValue("length"));
                    mCurrentVersionCode = Integer.valueOf(attributes.getValue("versionCode"));
                }
            });
            resFile.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    //Construct the file URL by adding the correct download path to the filename
                    String fileUrlString = String.format("%s%s/%d/%s",
                            ServerURLProvider.getServerURL(ServerURLProvider.ServerType.ResourcesServer),
                            mContext.getString(R.string.RESLOAD_ROOT_PATH),
                            mCurrentVersionCode,
                            s);
                    try {
                        //Add the file to the array
                        URL fileUrl = new URL(fileUrlString);
                        // SparseArray keeps its keys ascending, and a later File with the same
                        // versionCode replaces the earlier entry.
                        mFileMap.append(mCurrentVersionCode, new BundleFile(s, mCurrentFileLength, fileUrl, mCurrentFileMD5));
                    } catch (MalformedURLException e) {
                        // The bad entry is skipped while parsing continues with the next File.
                        Logger.w(TAG, "Malformed url", e);
                    }
                }
            });

            SparseArray<BundleFile> result;
            try {
                //Do the actual parsing
                Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
                result = mFileMap;
            } catch (Exception e) {
                Logger.w(TAG, "Failed to parse ResourceList XML", e);
                // getResourceFilesMap turns the null result into an IOException.
                result = null;
            }

            return result;
        }
    }

    public static final Parcelable.Creator<ResourceBundleProvider> CREATOR = new Parcelable.Creator<ResourceBundleProvider>() {
        public ResourceBundleProvider createFromParcel(Parcel in) {
            return new ResourceBundleProvider(in);
        }

        public ResourceBundleProvider[] newArray(int size) {
            return new ResourceBundleProvider[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. mSuitableResourceFile is not
     * part of the Parcel, so it stays null here.
     */
    public ResourceBundleProvider(Parcel in) {
        mTemporarySavePath = (File)in.readSerializable();
        mDestinationPath = (File) in.readSerializable();
        mProvidedResourceVersionCode = in.readInt();
        mUrlList = new ArrayList<>();
        int urlListCount = in.readInt();
        Logger.i(TAG, "Adding " + urlListCount + " resources to the file list on creation");
        for (int i=0; i<urlListCount; i++) {
            mUrlList.add((BundleFile)in.readParcelable(getClass().getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the Parcel constructor.
        out.writeSerializable(mTemporarySavePath);
        out.writeSerializable(mDestinationPath);
        out.writeInt(mProvidedResourceVersionCode);
        out.writeInt(mUrlList.size());
        for (BundleFile file : mUrlList) {
            out.writeParcelable(file, flags);
        }
    }

    /**
     * Unzips synchronously on whichever thread calls run and reports the result through the
     * listener passed to UnzipUtil.
     */
    static class UnzipPostProcessor implements Runnable {
        final File mZipFile;
        final File mDestDirectory;
        final UnzipUtil.IUnzipProgressListener mListener;

        public UnzipPostProcessor(File zipFile, File destDirectory, UnzipUtil.IUnzipProgressListener unzipProgressListener) {
            super();

            mZipFile = zipFile;
            mDestDirectory = destDirectory;
            mListener = unzipProgressListener;
        }

        @Override
        public void run() {
            UnzipUtil unzipUtil = new UnzipUtil(null, mListener);
            unzipUtil.startUnzipFile(mZipFile, mDestDirectory, false);
        }
    }
}
