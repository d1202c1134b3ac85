package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * BundleProviders are used by BundleDownloaders as the source content to download.  This class provides the
 * following to the BundleDownloader:
 * - The total size for all files that need to be downloaded.  This is used to check if sufficient storage exists
 * for the downloaded files.
 * - The total file count that needs to be downloaded.
 * - A list of all the BundleFile(s).  This is a listing of the individual files that should be downloaded,
 * hashed, and verified before the entire bundle is marked as completely downloaded.
 * - If the download fails due to file verification failing, cleanupFailedDownloads is called with files that need
 * to be deleted
 */
public abstract class BundleProvider implements Parcelable
{

    /**
     * The type also names the download thread.
     */
    public abstract DownloadType getType();

    public interface PostProcessProgressListener
    {
        void onCompletion();

        void onFailure();
    }

    private Context mContext;
    protected PostProcessProgressListener mPostProcessProgressListener;

    public Context getContext()
    {
        return mContext;
    }

    public void setContext(final Context context)
    {
        mContext = context;
    }

    public abstract BundleVersionChecker getBundleVersionChecker();

    public enum MessageType
    {
        STARTED,
        STOPPED, // download stopped
        FAILED, // download failed
        FINISHED, // download finished
        DOWNLOADING,
        VERIFYING,
    }

    /**
     * Ordinals travel as AsyncTask results and are mapped back with values(), so reordering
     * constants changes the meaning of returned codes.
     */
    public enum FailedType
    {
        UNKNOWN, CANCELLED, FAILED_VERIFICATION, FAILED_NETWORK_CANNOT_CONNECT,
        FAILED_NETWORK_LOST, INSUFFICIENT_STORAGE
    }

    public enum DownloadType
    {
        MAPS, RESOURCES
    }

    public abstract boolean checkForUpdates() throws IOException;

    public abstract String getVersionCheckerSavedKey();

    // total size of all files
    public abstract long getTotalLength();

    // total number of files
    public abstract int getTotalFilesCount();

    // if any post processing is needed after all downloading and verification is complete
    public abstract boolean requirePostProcess();

    public abstract int getPostProcessorDescription();

    // runs the post processing
    public abstract Runnable getPostProcessor();

    // message resource id for each type
    public abstract int getMessageIDForType(MessageType type);

    public abstract int getMessageIDForType(FailedType type);

    // save path
    public abstract File getSavePath();

    // removes the given failed files
    public abstract void cleanupFailedDownloads(List<BundleFile> affectedSavePaths);

    // list of URLs and their respective filenames
    public abstract List<BundleFile> getFileList() throws IOException;

    public final void setPostProcessProgressListener(final PostProcessProgressListener listener)
    {
        mPostProcessProgressListener = listener;
    }

    /**
     * One file to fetch: a name relative to getSavePath, its expected byte length (used to skip or
     * resume), its URL and its MD5 hex string.
     */
    public static class BundleFile implements Parcelable
    {
        public static final Creator<BundleFile> CREATOR = new Creator<BundleFile>()
        {
            @Override
            public BundleFile createFromParcel(final Parcel in)
            {
                return new BundleFile(in);
            }

            @Override
            public BundleFile[] newArray(final int size)
            {
                return new BundleFile[size];
            }
        };
        final String mName;
        final URL mURL;
        final long mLength;
        final CharSequence mMD5;

        public BundleFile(String name, long len, URL url, CharSequence md5)
        {
            mName = name;
            mLength = len;
            mURL = url;
            mMD5 = md5;
        }

        public URL getURL()
        {
            return mURL;
        }

        public String getName()
        {
            return mName;
        }

        public long getLength()
        {
            return mLength;
        }

        public CharSequence getMD5()
        {
            return mMD5;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; both must change together.
         */
        public BundleFile(Parcel in)
        {
            mName = in.readString();
            mLength = in.readLong();
            // URL is carried as Serializable because Parcel has no URL type.
            mURL = (URL) in.readSerializable();
            mMD5 = in.readString();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags)
        {
            out.writeString(mName);
            out.writeLong(mLength);
            out.writeSerializable(mURL);
            // String.valueOf turns a null MD5 into the text "null", so null does not survive a
            // round trip.
            out.writeString(String.valueOf(mMD5));
        }
    }
}
