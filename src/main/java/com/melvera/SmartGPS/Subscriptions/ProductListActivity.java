/*
 * Lists the store products passed in the intent, loads their prices in the background and runs a
 * two-step purchase when a row is clicked. onCreate keeps only the ids the StoreInstance knows,
 * builds ProductAdapter and asks for prices, which reach the adapter on the UI thread. A click
 * calls buyProduct, which starts prePurchase with a PurchaseCallback kept in mCallbackHolder. A
 * RESULT_OK with request code 1001 in onActivityResult then starts postPurchase with a second
 * callback. Each callback posts its result to the main looper and hands it to onPurchaseResult
 * only while an activity is attached, which onResume and onPause switch on and off.
 */
package com.melvera.SmartGPS.Subscriptions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.InAppStore.StoreInstance.GetPriceAndAvailabilityListAdapter;
import com.melvera.SmartGPS.InAppStore.StoreInstance.PurchaseAdapter;
import com.melvera.SmartGPS.InAppStore.StoreInstance.PurchaseAdapter.ResultCode;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.ModalProgressView;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Registration.UseAccountActivity;
import com.melvera.SmartGPS.Util.SimpleDialog;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.AppUtils.InAppStore.ProdInfoBasic;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.UI.ObjectHolder;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** A class representing the activity which lists all the available products in the store
 * and allows their purchase.
 */
public class ProductListActivity extends BaseActivity {
	/** The values below are intent ids, which are used to pass data to this class. */

	public static final String INTENT_EXTRA_ICON = "com.melvera.SmartGPS.ProductListActivity.Icon";
	public static final String INTENT_EXTRA_HEADER = "com.melvera.SmartGPS.ProductListActivity.Header";
	public static final String INTENT_EXTRA_PRODUCT_LIST = "com.melvera.SmartGPS.ProductListActivity.ProductList";
	/**
	 * Appended to a subscription's subtitle resource name while a listed product is still
	 * unexpired, so a subtitle name X is looked up as X_ADD.
	 */
	public static final String ADD_SUBSCRIPTION_SUBTITLE_SUFFIX = "_ADD";
	
	private static final String TAG = "ProductListActivity";
	public final static int BUY_PRODUCT_REQUEST_CODE = 1;

	private StoreInstance mStoreInstance;
	private ProductAdapter mProductAdapter;
	private ModalProgressView mProgressView;
	/**
	 * Latest expiry among the intent's products, read once in onCreate. It is compared with the
	 * current time both for the lifetime warning and for the _ADD subtitle.
	 */
	private long mLastExpiryTime;
	/**
	 * String resource id taken from INTENT_EXTRA_HEADER, or 0 when the extra is missing; used as
	 * the control bar title and as the warning dialog title.
	 */
	private int mTitle;
	/**
	 * Holds the callback of the purchase step in progress; getNonRetained() returns it until
	 * onPurchaseResult clears the holder with set(null).
	 */
	private ObjectHolder<PurchaseCallback> mCallbackHolder;

	private ListView mListView;
	
	// Detect clicks on list items.
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			// Adapter items are product id strings, so the cast matches ProductAdapter.getItem,
			// and the id is looked up again to read the product's interval.
			final String productId = (String) mListView.getAdapter().getItem(index);
			final StoreProduct product = mStoreInstance.findProduct(productId);
			if (product == null) {
				Logger.e(TAG, "Could not find product: " + productId + " when handling click.");
				return;
			}
			// Example: a subscription that expires tomorrow and a click on a product with interval
			// 0 show the dialog with that date first. An expiry in the past, or one equal to
			// Long.MAX_VALUE, buys at once.
			final long interval = product.getProdInfoBasic().getSubscriptionInterval();
			final long currentTime = Calendar.getInstance().getTimeInMillis();
			// If interval == 0, means it's a lifetime purchase, show popup message to warn user.
			if (interval == 0 && mLastExpiryTime > currentTime && mLastExpiryTime < Long.MAX_VALUE) {
				final LifetimePurchaseDialog dialog = LifetimePurchaseDialog.newInstance(productId,
					mLastExpiryTime);
				dialog.show(getSupportFragmentManager(), null);
			} else {
				ProductListActivity.this.buyProduct(productId);
			}
		}
	};

	/**
	 * Asks the user to confirm a lifetime purchase while a subscription is still running. The
	 * product id and expiry travel in the fragment arguments, and Buy passes the id back to the
	 * hosting ProductListActivity.
	 */
	public static class LifetimePurchaseDialog extends DialogFragment {
		private static final String BUNDLE_PRODUCT = "productId";
		private static final String BUNDLE_EXPIRY_TIME = "expiryTime";

		public static LifetimePurchaseDialog newInstance(final String productId,
			final long expiryTime) {
			final LifetimePurchaseDialog result = new LifetimePurchaseDialog();
			final Bundle args = new Bundle();
			args.putString(BUNDLE_PRODUCT, productId);
			args.putLong(BUNDLE_EXPIRY_TIME, expiryTime);
			result.setArguments(args);

			return result;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Time time = new Time();
			// Time.set takes milliseconds, and format3339(true) renders only the date, which
			// replaces the %s placeholder in the message.
			time.set(getArguments().getLong(BUNDLE_EXPIRY_TIME));
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getActivity().getTitle());
			builder.setMessage(getString(R.string.ID_PRODUCT_LIST_DIALOG_MESSAGE)
				.replace("%s", time.format3339(true)));
			builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);
			builder.setPositiveButton(R.string.ID_PRODUCT_LIST_DIALOG_BUY_BUTTON,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						((ProductListActivity)getActivity()).buyProduct(getArguments().getString(
							BUNDLE_PRODUCT));
					}
				});

			return builder.create();
		}
	}

	/**
	 * Shown when a purchase fails with LoginError; OK opens UseAccountActivity on top of this
	 * activity, which stays open.
	 */
	static public class LoginErrorDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getActivity().getTitle());
			builder.setMessage(R.string.ID_PRODUCT_LOGIN_ERROR);
			builder.setPositiveButton(android.R.string.ok,
					  new DialogInterface.OnClickListener() {
					  @Override
					  public void onClick(DialogInterface dialog, int whichButton) {
						  final Intent intent = new Intent(getActivity(), UseAccountActivity.class);
						  startActivity(intent);
					  }
					});

			return builder.create();
		}
	}

	/**
	 * Backs the list with product id strings. Titles and descriptions come from string resources
	 * named by the product info, and prices come from a map that stays null until the store
	 * answers.
	 */
	private class ProductAdapter extends BaseAdapter {
		private final StoreInstance mStoreInstance;
		private List<String> mProductList;
		private Map<String, String> mPriceAndAvailabilityList;

		public ProductAdapter(Context context, StoreInstance instance, List<String> productList) {
			mStoreInstance = instance;
			// Ids the store cannot find are dropped here, so positions index only the filtered
			// list, while the expiry in onCreate still uses the full intent list.
			mProductList = new ArrayList<String>();
			for(String product : productList) {
				// Add only products the user can see.
				final StoreProduct storeProduct = mStoreInstance.findProduct(product);
				if (storeProduct != null) {
					mProductList.add(product);
				}
			}
		}

		/**
		 * Turns a resource name from ProdInfoBasic into text by looking it up as a string in the
		 * package named by ID_PACKAGE_NAME. getIdentifier returns 0 when there is no such
		 * resource, and then the raw name is shown.
		 */
		private String getString(String resName) {
			final int id = ProductListActivity.this.getResources().getIdentifier(resName, "string",
				ProductListActivity.this.getResources().getString(R.string.ID_PACKAGE_NAME));

			return id != 0 ? ProductListActivity.this.getString(id) : resName;
		}

		private String getTitle(String productName) {
			final StoreProduct product = mStoreInstance.findProduct(productName);
			return product != null ? getString(product.getProdInfoBasic().getListTitle()) : productName;
		}

		private String getDescription(String productName) {
			String result = productName;
			final StoreProduct product = mStoreInstance.findProduct(productName);
			if (product != null) {
				final ProdInfoBasic basicProd = product.getProdInfoBasic();
				String subtitle = basicProd.getListSubtitle();

				// Products with a non-zero interval get the _ADD variant while mLastExpiryTime is
				// in the future; if that variant has no resource, getString shows the raw name.
				if (basicProd.getSubscriptionInterval() != 0 &&
					mLastExpiryTime > new Date().getTime()) {
					subtitle += ADD_SUBSCRIPTION_SUBTITLE_SUFFIX;
				}
				result = getString(subtitle);
			}

			return result;
		}

		/**
		 * The map value is returned only after getAvailability has checked that it is non-null;
		 * otherwise the unknown-price text is shown.
		 */
		private String getPrice(String productName) {
			return getAvailability(productName) ?
				mPriceAndAvailabilityList.get(productName) :
				ProductListActivity.this.getString(R.string.ID_PRODUCT_UNKNOWN_PRICE);
		}

		/**
		 * A product is available only once the prices have arrived and the map holds a non-null
		 * value for it, so until then isEnabled keeps every row from being clicked.
		 */
		private boolean getAvailability(String productName) {
			return mPriceAndAvailabilityList != null && mPriceAndAvailabilityList.containsKey(
				productName) && mPriceAndAvailabilityList.get(productName) != null;
		}

		/**
		 * Called on the UI thread from the price callback; notifyDataSetChanged redraws the rows
		 * so that prices and enabled states update.
		 */
		public void setPricesAndAvailability(Map<String, String> list) {
			mPriceAndAvailabilityList = list;
			notifyDataSetChanged();
		}

		@Override
		public boolean isEnabled(int position) {
			return getAvailability(mProductList.get(position));
		}

		@Override
		public int getCount() {
			return mProductList.size();
		}

		@Override
		public Object getItem(int position) {
			return mProductList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View holder stored in the row's tag, so recycled rows skip findViewById.
			class Tag {
				TextView mTitleView;
				TextView mDescriptionView;
				TextView mPriceView;
				View mWheel;
			};
			if (convertView == null) {
				convertView = View.inflate(ProductListActivity.this, R.layout.view_product_list_item,
					null);
				final Tag tag = new Tag();
				tag.mTitleView = (TextView) convertView.findViewById(R.id.title);
				tag.mDescriptionView = (TextView) convertView.findViewById(R.id.description);
				tag.mPriceView = (TextView) convertView.findViewById(R.id.price);
				tag.mWheel = convertView.findViewById(R.id.spinningWheel);
				convertView.setTag(tag);
			}
			final String title = getTitle(mProductList.get(position));
			final String description = getDescription(mProductList.get(position));
			final String price = getPrice(mProductList.get(position));
			final boolean available = getAvailability(mProductList.get(position));

			final Tag tag = (Tag) convertView.getTag();
			tag.mTitleView.setText(title);
			tag.mDescriptionView.setText(description);
			// The spinning wheel and the price text are shown in turn: the wheel only while price
			// is null, the text otherwise.
			tag.mWheel.setVisibility(price == null ? View.VISIBLE : View.INVISIBLE);
			tag.mPriceView.setVisibility(price == null ? View.INVISIBLE : View.VISIBLE);
			tag.mTitleView.setEnabled(available);
			tag.mDescriptionView.setEnabled(available);
			tag.mWheel.setEnabled(available);
			tag.mPriceView.setEnabled(available);

			if (price != null) {
				tag.mPriceView.setText(price);
			}

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The saver assigns mCallbackHolder through onObjectDetermined and falls back to a new
		// empty holder. onResume, onPause and buyProduct dereference the holder, so it must be set
		// before they run.
		addObjectSaver("mCallbackHolder", new ObjectSaver.Client<ObjectHolder<PurchaseCallback>>() {
			@Override
			public ObjectHolder<PurchaseCallback> provideFallbackObject() {
				return new ObjectHolder<PurchaseCallback>();
			}

			@Override
			public void onObjectDetermined(ObjectHolder<PurchaseCallback> object) {
				mCallbackHolder = object;
			}
		});

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);

		mProgressView = new ModalProgressView(this);
		mProgressView.setText(R.string.ID_PRODUCT_LIST_BUYING_TITLE);
		
		mTitle = getIntent().getIntExtra(INTENT_EXTRA_HEADER, 0);
		mListView = (ListView)findViewById(android.R.id.list);
		mListView.setOnItemClickListener(mOnItemClickListener);
		
		final ControlBar controlBar = (ControlBar)findViewById(R.id.topControlBar);
		controlBar.setTitle(getString(mTitle));
		controlBar.addAction(R.drawable.adp_global_back_bton, ControlBar.Alignment.LEFT, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back reports RESULT_CANCELED, while a completed postPurchase reports RESULT_OK.
				ProductListActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
		controlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON),
			ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));

		// The adapter, store instance, expiry and price request are set up only when
		// isViewCyclerRunning() returns false.
		if (!isViewCyclerRunning()) {
			// Get products and set the product list.
			final ArrayList<String> productList = new ArrayList<String>();
			// getStringArrayExtra yields null when the extra is absent, so callers must always
			// pass INTENT_EXTRA_PRODUCT_LIST.
			productList.addAll(Arrays.asList(
				getIntent().getStringArrayExtra(INTENT_EXTRA_PRODUCT_LIST)));
			mProductAdapter = new ProductAdapter(this,
				((MainApplication)ProductListActivity.this.getApplication()).getStoreInstance(),
				productList);
			mListView.setAdapter(mProductAdapter);
			mStoreInstance = ((MainApplication)ProductListActivity.this.getApplication()).
				getStoreInstance();
			mLastExpiryTime = mStoreInstance.getLastExpiry(
				productList.toArray(new String[productList.size()]));

			// Both callbacks go through runOnUiThread before touching dialogs or the adapter.
			// BillingError gets its own message, and every other error gets the price-load
			// message.
			mStoreInstance.getPricesAndAvailability(productList,
				new GetPriceAndAvailabilityListAdapter() {
					@Override
					public void onError(final ResultCode error) {
						ProductListActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProductListActivity.this.showWarningDialog(
								error == ResultCode.BillingError ?
									R.string.ID_PRODUCT_BILLING_ERROR :
									R.string.ID_PRODUCT_LOAD_PRICE_ERROR);
							}
						});
					}
					@Override
					public void onResult(final Map<String, String> list) {
						 ProductListActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProductAdapter.setPricesAndAvailability(list);
							}
						});
					}
				});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A purchase step is still in progress after a pause or a recreation, so the progress view
		// is shown again and the callback is reattached, which delivers any result that arrived
		// meanwhile.
		if (mCallbackHolder.getNonRetained() != null) {
			showProgress(true);
			mCallbackHolder.getNonRetained().setActivity(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Once detached, the callback keeps its result instead of calling into a paused activity.
		if (mCallbackHolder.getNonRetained() != null) {
			mCallbackHolder.getNonRetained().setActivity(null);
		}
	}

	private String mLastClickedProductId;
	private void buyProduct(String productName) {
		// Kept for postPurchase, which runs later from onActivityResult without the id.
		mLastClickedProductId = productName;
		// Show progress dialog while buying is in progress.
		showProgress(true);
		// Replaces any earlier callback; false marks the prePurchase step, which onPurchaseResult
		// uses to pick the next action.
		mCallbackHolder.set(new PurchaseCallback(this, false));
		mStoreInstance.prePurchase(productName, this, mCallbackHolder.getNonRetained());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code of the store's purchase flow.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			// Show progress dialog while buying is in progress.
			showProgress(true);
			// true marks the postPurchase step, so a Success result finishes the activity with
			// RESULT_OK.
			mCallbackHolder.set(new PurchaseCallback(this, true));
			mStoreInstance.postPurchase(mLastClickedProductId, data, mCallbackHolder.getNonRetained());
		}
	}

	/**
	 * Keeps a purchase result until an activity is attached. onPurchased stores the result on the
	 * main looper, and tryNotify forwards it only when both the activity and the result are
	 * present.
	 */
	class PurchaseCallback implements ReferenceCountable, PurchaseAdapter {
		private Handler mHandler = new Handler(Looper.getMainLooper());
		private ResultCode mResult;
		private ProductListActivity mActivity;
		private boolean mPostState;

		public PurchaseCallback(ProductListActivity activity, boolean postPurchaseState) {
			mPostState = postPurchaseState;
			mActivity = activity;
		}

		public boolean isPostPurchaseState() {
			return mPostState;
		}

		private void tryNotify() {
			if (mActivity != null && mResult != null) {
				mActivity.onPurchaseResult(mResult);
			}
		}

		public void setActivity(ProductListActivity activity) {
			mActivity = activity;
			tryNotify();
		}

		@Override
		public void onPurchased(final ResultCode result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mResult = result;
					tryNotify();
				}
			});
		}

		@Override
		public void release() {}

		@Override
		public void retain() {}

		@Override
		public void logRefCount() {}
	}

	private void onPurchaseResult(ResultCode result) {
		// Read before set(null) below clears the holder. The outcomes: a prePurchase Success with
		// the fake store starts postPurchase; any non-Success shows a dialog; a postPurchase
		// Success finishes the activity; a prePurchase Success with the real store does nothing
		// and waits for onActivityResult.
		final boolean postPurchaseState = mCallbackHolder.getNonRetained().isPostPurchaseState();
		// Hide progress.
		showProgress(false);
		mCallbackHolder.set(null);
		// When fake store is used, we need to execute the postPurchase method always when
		// prePurchase succeeded, to keep debugging content controlled by the store. However, this is
		// valid only if a purchase is still not happening.
		if (mStoreInstance.isFakePurchaseFlowUsed() && !postPurchaseState && result == ResultCode.
				Success) {
			// Re-enters onActivityResult as if the store had returned RESULT_OK, with null data,
			// which starts postPurchase for mLastClickedProductId.
			onActivityResult(1001, RESULT_OK, null);
		// Handle error.
		} else if (result != ResultCode.Success) {
			if (result == ResultCode.LoginError) {
				// If we were not able to purchase due to not being logged in, show dialog.
				new LoginErrorDialog().show(getSupportFragmentManager(), null);
			} else {
				showWarningDialog(getErrorMessage(result));
			}
		// If the purchase was successfully saved, close this activity with proper result code.
		} else if (postPurchaseState) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void showProgress(boolean visible) {
		mProgressView.setVisibility(visible);
	}

	private void showWarningDialog(int textId) {
		// The header resource id serves as the dialog title, so this depends on mTitle set in
		// onCreate.
		final SimpleDialog dialog = SimpleDialog.newInstance(mTitle, textId);
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Only BillingError gets its own text; Success and all other codes map to the generic buying
	 * error. LoginError is handled earlier in onPurchaseResult and so does not reach here.
	 */
	private int getErrorMessage(ResultCode result) {
		switch (result) {
			case BillingError:
				return R.string.ID_PRODUCT_BILLING_ERROR;
			case Success:
			default:
				return R.string.ID_PRODUCT_BUYING_ERROR;
		}
	}
}
