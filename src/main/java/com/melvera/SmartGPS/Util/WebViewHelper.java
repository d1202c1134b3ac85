/*
 * Wraps a WebView from an activity layout. It gives the view a transparent background, hides a
 * loading spinner once a page finishes, and loads HTML bodies wrapped with a shared head string.
 * parseContent turns ${ADP_IMAGE=name} placeholders in a string resource into base64 PNG data URIs
 * built from drawables of that name. Its output can then be passed to loadContent without any
 * separate image files.
 */
package com.melvera.SmartGPS.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewHelper {
    private static final String TAG = "WebViewHelper";
    
    private Activity mActivity;
    private WebView mWebView;
    
    public WebViewHelper(final Activity activity, final int webViewId, final int loadingSpinnerId) {
        Assert.assertNotNull(activity);
        
        mActivity = activity;
        // Both view ids must exist in the activity's current layout, so the constructor has to run
        // after the content view is set.
        mWebView = (WebView) activity.findViewById(webViewId);
        mWebView.setBackgroundColor(0x00000000); // We need transparent webview background
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // The spinner is hidden after every finished page load, not only the first.
                activity.findViewById(loadingSpinnerId).setVisibility(View.GONE);
            }
        });
    }
    
    public void loadContent(String htmlBody) {
        String htmlContent = format(mActivity.getString(R.string.ID_HTML_HEAD), htmlBody);
        
        // Use loadDataWithBaseURL() to let webview display local image.
        mWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    public void enableJavaScript(boolean enable) {
        mWebView.getSettings().setJavaScriptEnabled(enable);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(enable);
    }
    
    public String parseContent(final int resId) {
        // Group 2 is the drawable name, matched lazily up to the first closing brace; for example,
        // ${ADP_IMAGE=logo} gives logo.
        final String id = "(\\$\\{ADP_IMAGE=(.*?)\\})"; // ${ADP_IMAGE=DRAWABLE_NAME}
        
        String content = mActivity.getString(resId);    
        Pattern pattern = Pattern.compile(id);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String base64Images = getBASE64EncodedImageTag(matcher.group(2));
            // replace swaps every occurrence of the matched text, while the matcher keeps scanning
            // the original string. A repeated placeholder is therefore fully replaced on its first
            // match.
            content = content.replace(matcher.group(), base64Images);
        }
        
        return content;
    }
    
    /**
     * Looks the drawable up by name in the package given by ID_PACKAGE_NAME. An unknown name logs
     * a warning, and an undecodable resource returns silently; in both cases the result is an
     * empty string, so the placeholder disappears from the content.
     */
    private String getBASE64EncodedImageTag(String drawableName) {
        // Get the drawable by name.
        int imageResource = mActivity.getResources().getIdentifier(drawableName, "drawable",
                mActivity.getString(R.string.ID_PACKAGE_NAME));
        
        if (imageResource != 0) {
            Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), imageResource);
            
            if (bm != null) {
                // Convert bitmap to BASE64 encoded string
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                
                return "data:image/png;base64," + encodedImage; // Return image link tag
            }
        } else {
            Logger.w(TAG, "Could not find tagged image: " + drawableName);
        }
        
        return "";
    }
    
    private String format(String htmlHead, String htmlBody) {
        // No head tags are added here; whatever ID_HTML_HEAD holds is inserted verbatim, with
        // single spaces separating the parts.
        return "<html> " + htmlHead + " " + htmlBody + " </html>";
    }
}
