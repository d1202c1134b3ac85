package com.quanotra.SmartEco.UI;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quanotra.SmartEco.R;
import com.quanotra.SmartEco.Util.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A remote image view - handles all the downloading internally
 */
public class RemoteImageView extends ImageView
{
    private static final String TAG = "RemoteImageView";
    private static final int CACHE_SIZE = 64;
    /**
     * Shared by all instances and keyed by the URL actually downloaded. Looked up in updateImage
     * and filled in onPostExecute, both on the UI thread.
     */
    private static final ImageCache smCache = new ImageCache(CACHE_SIZE);
    private String mUrl;
    private boolean mIsQuareRexUrl;
    private DownloadImageTask mDownloadImageTask;

    // LinkedHashMap with access-order=true and max entries set
    private static class ImageCache extends LinkedHashMap<String, Drawable>
    {
        private final int mCacheSize;

        ImageCache(int cacheSize)
        {
            // The third argument orders entries by access, so the eldest entry is the least
            // recently used. Capacity 65 leaves room for 64 entries plus the one added before
            // eviction.
            super(cacheSize + 1, 1.1f, true); // guarantee our capacity
            mCacheSize = cacheSize;
        }

        protected boolean removeEldestEntry(Map.Entry<String,Drawable> eldest)
        {
            // Runs after each put. A 65th entry evicts the least recently used one.
            return size() > mCacheSize;
        }
    }

    public RemoteImageView(Context context)
    {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cooked URL depends on the measured size, so a size change re-resolves the image.
        // Zero sizes are skipped.
        if (mUrl != null && w != 0 && h != 0)
        {
            updateImage();
        }
    }

    @Override
    protected void onAnimationEnd()
    {
        // The fade-in for a finished download has ended, so the task reference is dropped and the
        // view is shown.
        mDownloadImageTask = null;
        setVisibility(View.VISIBLE);
        super.onAnimationEnd();
    }

    /**
     * Get the URL source for this image
     * @return the URL source of the image
     */
    public String getUrl()
    {
        return mUrl;
    }

    /**
     * Set the URL source for this image
     * @param url the URL source of the image
     */
    public void setUrl(String url)
    {
        setUrl(url, true);
    }

    /**
     * Set the URL source for this image
     * @param url the URL source of the image
     */
    public void setUrl(String url, boolean isQuareRexUrl)
    {
        if (url == null)
        {
            if (null != mDownloadImageTask)
            {
                mDownloadImageTask.cancel(true);
                mDownloadImageTask = null;
            }
            setImageDrawable(null);
            mUrl = null;
            setVisibility(View.INVISIBLE);
        }
        else if (!url.equals(mUrl))
        {
            // Only a changed URL reloads. Setting the current URL again neither clears nor
            // re-downloads the image.
            mIsQuareRexUrl = isQuareRexUrl;
            // We record the caller's given URL and not a QuareRex cooked one,
            // so that the user can do an equality check with own cooked URL if that is desired
            mUrl = url;
            updateImage();
        }
    }

    private void updateImage()
    {
        String cacheUrl = mUrl;
        if (mIsQuareRexUrl)
        {
            cacheUrl = createQuareRexUrl(mUrl);
        }

        Drawable image = smCache.get(cacheUrl);
        if (image != null)
        {
            if (null != mDownloadImageTask)
            {
                mDownloadImageTask.cancel(true);
                mDownloadImageTask = null;
            }
            setImage(image);
            setVisibility(View.VISIBLE);
        }
        else
        {
            // No image right now, download from the Internet
            setImageDrawable(null);
            setVisibility(View.INVISIBLE);
            // With mIsQuareRexUrl set but no size yet, createQuareRexUrl returns the base URL
            // unchanged. No download starts then, and onSizeChanged retries once the view has a
            // size.
            if (!mIsQuareRexUrl || !cacheUrl.equals(mUrl))
            {
                startDownloadTask(cacheUrl);
            }
        }
    }

    /**
     * Creates the QuareRex url from our basis url by adding in the width and height.
     */
    private String createQuareRexUrl(String baseUrl)
    {
        // Content area size, excluding padding.
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        String result = baseUrl;
        if (width != 0 && height != 0)
        {
            // For a 200 by 100 content area this appends "/HYBRID.magellan.200x100/" to baseUrl.
            result = baseUrl + "/HYBRID.magellan." + width + "x" + height + "/";
        }
        return result;
    }

    /**
     * Sets the image, scaling it to the view width when the scale type is MATRIX.
     */
    private void setImage(Drawable image)
    {
        if (getScaleType() == ImageView.ScaleType.MATRIX)
        {
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int bitmapWidth = image.getIntrinsicWidth();
            Matrix matrix = new Matrix();
            // Uniform scale so the image width fills the content width. For example, a 300 px
            // content width and a 150 px image give 2.0.
            float scale = (float) width / (float) bitmapWidth;
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }

        setImageDrawable(image);
    }

    private void startDownloadTask(String cacheUrl)
    {
        if (null != mDownloadImageTask)
        {
            // Only the newest request is kept. A cancelled AsyncTask does not run onPostExecute,
            // so an older download cannot replace the current image.
            mDownloadImageTask.cancel(true);
        }

        mDownloadImageTask = new DownloadImageTask(cacheUrl);
        mDownloadImageTask.execute();
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Drawable>
    {
        private String mDownloadingUrl;

        public DownloadImageTask(String downloadingUrl)
        {
            mDownloadingUrl = downloadingUrl;
        }

        protected Drawable doInBackground(String... url)
        {
            Drawable image;

            try
            {
                // Aim of the exercise here is to create a bits stream from the requested URL.
                URL imageUrl = new URL(mDownloadingUrl);
                URLConnection conn = imageUrl.openConnection();
                InputStream is = new BufferedInputStream(conn.getInputStream());
                try
                {
                    image = Drawable.createFromStream(is, null);
                }
                finally
                {
                    // Closed in finally so the stream is freed even when decoding throws.
                    is.close();
                }
            }
            catch (Exception e)
            {
                // Any failure, including a malformed URL, yields null. onPostExecute then leaves
                // the view invisible.
                Logger.v(TAG, "Error downloading " + mDownloadingUrl);
                image = null;
            }

            return image;
        }

        protected void onPostExecute(Drawable result)
        {
            if (result != null)
            {
                // Cached under the same URL that updateImage looks up.
                smCache.put(mDownloadingUrl, result);
                // Arrived - put into widget and animate
                RemoteImageView.this.setImage(result);

                // onAnimationEnd makes the view visible and clears the task once this fade-in
                // finishes.
                Animation anim = AnimationUtils.loadAnimation(RemoteImageView.this.getContext(), R.anim.fade_in_animation);
                RemoteImageView.this.startAnimation(anim);
            }
        }
    }
}
