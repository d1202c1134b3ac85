/*
 * Adapts a local data point list for display and drives an "empty view" that explains why no rows
 * are shown. setList sorts each new list into a status: not ready, disabled in preferences,
 * service error, empty, or has data. It then shows the matching text in the empty view. getCount
 * hides every row unless the status is DATA. setEmptyView inflates the view once and needs an
 * Activity context.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Map;

public abstract class SquareStatusAdapter<T, F>
  extends LocalDataPointAdapter<T, F>
{  
  private final String TAG = "SquareStatusAdapter";
  /**
   * String resource id of the preference key read in setList.
   */
  private final int mSettingsKey;
  /**
   * String resource id of the preference value that means this data point is disabled.
   */
  private final int mSettingsDisabledValue;
  private final LocalDataPointManager.ListType mProviderListType;
  private View mEmptyView;
  private EmptyViewResources mEmptyViewRes;
  /**
   * Null until the first setList, so getCount returns 0 before then.
   */
  private AdapterStatus mAdapterStatus;
  private int mNotReadyText = 0;
  private int mDisabledText = 0;
  private int mNoServiceText = 0;
  private int mNoDataText = 0;
  protected Context mContext;
  
  public SquareStatusAdapter(
    Context context, 
    int layout, 
    Map<F, Integer> fieldMap,
    int settingsKey,
    int settingsDisabledValue,
    LocalDataPointManager.ListType providerListType,
    EmptyViewResources emptyViewRes)
  {
    super(context, layout, fieldMap);
    
    mSettingsKey = settingsKey;
    mSettingsDisabledValue = settingsDisabledValue;
    mProviderListType = providerListType;
    mContext = context;
    mEmptyViewRes = emptyViewRes;
  }
  
  
  /**
   * A resource id of 0 leaves that image as the layout defines it. The text ids are only stored
   * here and take effect on the next setList. The view is inflated on the first call and reused on
   * later ones.
   */
  public void setEmptyView(int topImage, int topBackground, int bottomImage, 
      int notReadyText, int disabledText, int noServiceText, int noDataText) {

    mNotReadyText = notReadyText;
    mDisabledText = disabledText;
    mNoServiceText = noServiceText;
    mNoDataText = noDataText;

    if (mEmptyView == null) {
      // The cast requires mContext to be an Activity.
      mEmptyView = 
        ((Activity) mContext).getLayoutInflater().inflate(mEmptyViewRes.mLayout, null, false);
    }

    

    if (topImage != 0) {
      ImageView image = 
        (ImageView) mEmptyView.findViewById(mEmptyViewRes.mTopImage);
      
      image.setImageResource(topImage);
    }


    if (topBackground != 0) {
      ImageView image = 
        (ImageView) mEmptyView.findViewById(mEmptyViewRes.mTopBackground);
      image.setVisibility(View.VISIBLE);
      image.setImageResource(topBackground);
    }

    if (bottomImage != 0) {
      ImageView image = 
        (ImageView) mEmptyView.findViewById(mEmptyViewRes.mBottomImage);
      image.setVisibility(View.VISIBLE);
      image.setImageResource(bottomImage);
    }
  }

  public View getEmptyView() {
    return mEmptyView;
  }

  
  @Override
  public void setList(LocalDataPointManager.LocalDataPointList newList) {
    if (null == newList) {
      Logger.d(TAG, "newList is null, adapter not ready");
      mAdapterStatus = AdapterStatus.NOT_READY;
    } else {
      // Check settings to see if the datapoint is enabled
      String value =
        PreferenceManager
          .getDefaultSharedPreferences(mContext)
          .getString(mContext.getString(mSettingsKey), "");
      
      // value should be empty if data point is enabled.
      if (!value.isEmpty() && 
          value.equals(mContext.getString(mSettingsDisabledValue))) {
        // There is a value and it is set to disabled
        mAdapterStatus = AdapterStatus.DISABLED;
        
      } else if (newList.hasError()){
        Logger.d(TAG, "newList has error, no service");
        mAdapterStatus = AdapterStatus.NO_SERVICE;
      } else if (newList.isEmpty()) {
        mAdapterStatus = AdapterStatus.NO_DATA;
        Logger.d(TAG, "newList is empty, no data...");
      } else {
        Logger.d(TAG, "newList has items, showing data");
        mAdapterStatus = AdapterStatus.DATA;
      }
    }

    // Without an empty view the status is still recorded, and getCount relies on it.
    if (mEmptyView != null) {
      int emptyTextId;
      switch (mAdapterStatus) {
      case NOT_READY:
        emptyTextId = mNotReadyText;
        break;
      case DISABLED:
        emptyTextId = mDisabledText;
        break;
      case NO_SERVICE:
        emptyTextId = mNoServiceText;
        break;
      case NO_DATA:
        emptyTextId = mNoDataText;
        break;
      case DATA:
        emptyTextId = 0;
        break;
      default:
        emptyTextId = 0;
        Assert.fail();
        break;
      }
      TextView text =
          (TextView) mEmptyView.findViewById(mEmptyViewRes.mBottomText);
      // An id of 0 (DATA, or a text never set) makes the text INVISIBLE, which keeps its layout
      // space.
      if (emptyTextId != 0) {
        text.setVisibility(View.VISIBLE);
        text.setText(emptyTextId);
      }
      else {
        text.setVisibility(View.INVISIBLE);
      }
    }
    
    super.setList(newList);
  }  
  
  
  @Override
  public int getCount() {
    // Any status other than DATA reports zero rows, so the hosting list shows the empty view
    // instead.
    return mAdapterStatus != AdapterStatus.DATA ? 0 : super.getCount();
  }
  
  
  @Override
  public LocalDataPointManager.ListType getListType() {
    return mProviderListType;
  }
  
  
  private enum AdapterStatus {
    NOT_READY,
    DISABLED,
    NO_SERVICE,
    NO_DATA,
    DATA
  };
  
  
  public static class EmptyViewResources {
    public final int mLayout;
    public final int mTopImage;
    public final int mTopBackground;
    public final int mBottomImage;
    public final int mBottomText;
    
    public EmptyViewResources(
        int layout, int topImg, int topBg, int bottomImg, int bottomText) {
      mLayout = layout;
      mTopImage = topImg;
      mTopBackground = topBg;
      mBottomImage = bottomImg;
      mBottomText = bottomText;
    }
  }
}
