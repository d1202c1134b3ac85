package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvera.SmartGPS.R;

/**
 * Wraps a search EditText and an optional clear icon. Both are children named by attributes in the
 * layout.
 */
public class SearchWidget extends RelativeLayout {

	//The EditText the user types into to search.
	private EditText mSearchTextView;

	// The icon than erases the text in mSearchTextView.
	private ImageView mCancelTextIcon;

	// The id of the element that's the search text view.
	private int mSearchTextViewId;

	// The id of the element that's the cancel text view
	private int mCancelTextIconId;

	// A flag as to whether or not the SearchWidget should intercept touch
	// events (this is true once an onClickListener has been set on the search widget).
	private boolean mInterceptTouchevents = false;

	/*
	 The following are the constructors for the SearchWidget used to initialize some variables.
	 */
	public SearchWidget(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// The TypedArray must be recycled, which is done once the ids are read.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SearchWidget);

		initViewsIds(typedArray);

		typedArray.recycle();
	}

	public SearchWidget(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SearchWidget, defStyle, 0);

		initViewsIds(typedArray);

		typedArray.recycle();
	}

	/**
	 * initViewsIds - grab the resource IDs that were
	 *                with the SearchWidget in the layout.
	 * @param listOfAttributes - A TypedArray that has all the defined attributes for the SearchWidget.
	 */
	private void initViewsIds(final TypedArray listOfAttributes) {
		mSearchTextViewId = listOfAttributes.getResourceId(R.styleable.SearchWidget_searchTextView, 0);

		mCancelTextIconId = listOfAttributes.getResourceId(R.styleable.SearchWidget_cancelTextIcon, 0);

		// A result of 0 means the attribute was absent. Only the search view is required; the
		// cancel icon may be left out.
		if (0 == mSearchTextViewId) {
			throw new IllegalArgumentException("The searchTextView attribute is required and must refer to a valid child.");
		}
	}

	/**
	 * getSearchText - Gets the text that in mSearchTextView.
	 * @return Returns the text as a string.
	 */
	public String getSearchText()
	{
		return mSearchTextView.getText().toString();
	}

	/**
	 * setSearchText - Set the text in mSearchTextView.
	 * @param searchText The search text to put into the text view.
	 */
	public void setSearchText(final String searchText)
	{
		mSearchTextView.setText(searchText);
	}

	/*
	 * onFinishInflate
	 *     Called when all the inflation if finished (view is parsed from xml.),
	 *     find and save the views that the user has defined for the search widget.
	 */
	@Override
	protected void onFinishInflate() {
		// Children exist only after inflation, so the ids read in the constructor are resolved
		// here. The id must name an EditText. If no child matches, registering the text listener
		// throws.
		mSearchTextView = (EditText) findViewById(mSearchTextViewId);

		mCancelTextIcon = (ImageView) findViewById(mCancelTextIconId);
		// Without a cancel icon the widget works as a plain search field.
		if (null != mCancelTextIcon) {
			mCancelTextIcon.setOnClickListener(mCancelTextListener);
		}

		// The icon follows the text only after the first change. Until then the layout's
		// visibility stands.
		mSearchTextView.addTextChangedListener(mTextChangedListener);
	}

	/**
	 * mCancelTextListener - A simple onClickListener that will clear the text
	 *                       in mSearchTextView when the user clicks mCancelTextIcon.
	 */
	private OnClickListener mCancelTextListener = new OnClickListener() {
		public void onClick(View theView) {
			if (null != mSearchTextView) {
				// Clearing the text also hides the icon through afterTextChanged.
				mSearchTextView.setText("");
			}
		}
	};

	/*
	 * Once an onClickListener has been set for the widget, this class intercepts all touch
	 * events so they reach the widget itself instead of its children.
	 *
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once set, every touch goes to this view's own handling. The EditText and icon receive
		// none, so the widget acts as a single button. The flag is never cleared, even when a null
		// listener is passed.
		if (mInterceptTouchevents) {
			return true;
		}

		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * mTextChangedListener - A class that's called when the text within mSearchTextView changes.
	 *                        The purpose is to toggle the visibility of mCancelTextIcon whenever
	 *                        the text is empty as opposed to having text inside.
	 */
	private TextWatcher mTextChangedListener = new TextWatcher() {
		public void afterTextChanged(Editable whichText) {
			if (0 == whichText.length()) {
				if (null != mCancelTextIcon) {
					// INVISIBLE keeps the icon's space, so siblings positioned relative to it do
					// not move.
					mCancelTextIcon.setVisibility(View.INVISIBLE);
				}
			} else {
				if (null != mCancelTextIcon) {
					mCancelTextIcon.setVisibility(View.VISIBLE);
				}
			}
		}

		public void beforeTextChanged(CharSequence whichText, int arg1,
									  int arg2, int arg3) {
		}

		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
	};

	// Overriden version of the onClickListener. This turns on intercepting of touch events.
	@Override
	public void setOnClickListener(OnClickListener l) {
		mInterceptTouchevents = true;
		super.setOnClickListener(l);
	}

	public void setOnActionListener(TextView.OnEditorActionListener listener) {
		// Callable only after inflation has finished, because the search view is null before
		// onFinishInflate. The same holds for getSearchText and setSearchText.
		mSearchTextView.setOnEditorActionListener(listener);
	}
}
