package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvera.SmartGPS.R;

/**
 * A bar of actions in three sections (left, centre, right), built in code. The bar follows the
 * orientation given in the layout; the left and right sections share the free space, so the
 * centre section stays in the middle. Each added action gets an id, counted from 1.
 */
public class ControlBar extends LinearLayout {

	public enum Alignment {
		LEFT,
		CENTRE,
		RIGHT
	}

	private final LinearLayout[] mSections = new LinearLayout[Alignment.values().length];
	private final RadioGroup[] mRadioGroups = new RadioGroup[Alignment.values().length];
	private final SparseArray<View> mActions = new SparseArray<View>();
	private final TextView mTitle;
	private int mNextActionId = 1;
	private int mRadioActionSizeDivisor;

	public ControlBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final boolean vertical = getIsVerticalOrientation();
		for (final Alignment alignment : Alignment.values()) {
			final LinearLayout section = new LinearLayout(context);
			section.setOrientation(getOrientation());
			final LinearLayout.LayoutParams params;
			if (alignment == Alignment.CENTRE) {
				params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				section.setGravity(Gravity.CENTER);
			} else {
				params = vertical ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f)
						: new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
				final boolean start = (alignment == Alignment.LEFT);
				section.setGravity(vertical ? ((start ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL)
						: ((start ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL));
			}
			params.gravity = Gravity.CENTER;
			addView(section, params);
			mSections[alignment.ordinal()] = section;
		}

		// The title is the last view of the left section; left actions go before it.
		mTitle = new TextView(context);
		mTitle.setSingleLine(true);
		mTitle.setVisibility(View.GONE);
		mSections[Alignment.LEFT.ordinal()].addView(mTitle);
	}

	public boolean getIsVerticalOrientation() {
		return getOrientation() == LinearLayout.VERTICAL;
	}

	public void setTitle(final String title) {
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
	}

	public int addAction(final int icon, final Alignment alignment, final OnClickListener listener) {
		final ImageButton button = new ImageButton(getContext());
		button.setImageResource(icon);
		return addAction(button, alignment, listener);
	}

	public int addAction(final String text, final Alignment alignment, final OnClickListener listener) {
		return addAction(text, 0, alignment, listener);
	}

	public int addAction(final String text, final int icon, final Alignment alignment, final OnClickListener listener) {
		final Button button = new Button(getContext());
		button.setSingleLine(true);
		button.setText(text);
		button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		return addAction(button, alignment, listener);
	}

	/**
	 * colour is a colour resource, used as the button's background.
	 */
	public int addAction(final String text, final int icon, final int colour, final Alignment alignment, final OnClickListener listener) {
		final int id = addAction(text, icon, alignment, listener);
		mActions.get(id).setBackgroundColor(getResources().getColor(colour));
		return id;
	}

	/**
	 * A null text keeps the current one. On an icon-only action just the icon changes; on a text
	 * action an icon of 0 removes it.
	 */
	public void updateAction(final int id, final String text, final int icon) {
		final View view = mActions.get(id);
		if (view instanceof ImageButton) {
			((ImageButton) view).setImageResource(icon);
		} else if (view instanceof Button) {
			if (text != null) {
				((Button) view).setText(text);
			}
			((Button) view).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
	}

	public void enableAction(final int id, final boolean enabled) {
		mActions.get(id).setEnabled(enabled);
	}

	public void setButtonSingleLine(final int id, final boolean singleLine) {
		((Button) mActions.get(id)).setSingleLine(singleLine);
	}

	/**
	 * Radio actions of one alignment form one group, so checking one unchecks the others. The
	 * listener runs when the user picks the action.
	 */
	public int addRadioAction(final String text, final Alignment alignment, final OnClickListener listener) {
		RadioGroup group = mRadioGroups[alignment.ordinal()];
		if (group == null) {
			group = new RadioGroup(getContext());
			group.setOrientation(getOrientation());
			addToSection(group, alignment);
			mRadioGroups[alignment.ordinal()] = group;
		}
		final RadioButton button = new RadioButton(getContext());
		button.setText(text);
		button.setSingleLine(true);
		button.setOnClickListener(listener);
		if (mRadioActionSizeDivisor > 0) {
			group.addView(button, new RadioGroup.LayoutParams(getRadioActionSize(), LayoutParams.WRAP_CONTENT));
		} else {
			group.addView(button);
		}
		return putAction(button);
	}

	/**
	 * Checks the radio action without calling its listener.
	 */
	public void setCheckedRadioAction(final int id, final Alignment alignment) {
		mRadioGroups[alignment.ordinal()].check(mActions.get(id).getId());
	}

	/**
	 * Radio actions get the screen width divided by divisor as their width; 4 gives a quarter.
	 */
	public void setRadioActionSizeDivisor(final int divisor) {
		mRadioActionSizeDivisor = divisor;
		for (final RadioGroup group : mRadioGroups) {
			for (int i = 0; group != null && i < group.getChildCount(); i++) {
				group.getChildAt(i).getLayoutParams().width = getRadioActionSize();
			}
		}
	}

	/**
	 * Adds a view that looks like a search box. It takes no input; a tap calls the listener.
	 */
	public int addFakeTextInput(final Alignment alignment, final OnClickListener listener) {
		final TextView input = new TextView(getContext());
		input.setBackgroundResource(android.R.drawable.editbox_background);
		input.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
		input.setHint(R.string.ID_SEARCH_START_BUTTON);
		input.setSingleLine(true);
		input.setGravity(Gravity.CENTER_VERTICAL);
		input.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
		return addAction(input, alignment, listener);
	}

	/**
	 * Inflates layoutRes into the section and returns the inflated view.
	 */
	public View addView(final int layoutRes, final Alignment alignment) {
		final View view = LayoutInflater.from(getContext()).inflate(layoutRes, mSections[alignment.ordinal()], false);
		addToSection(view, alignment);
		return view;
	}

	private int addAction(final View view, final Alignment alignment, final OnClickListener listener) {
		view.setOnClickListener(listener);
		addToSection(view, alignment);
		return putAction(view);
	}

	private int putAction(final View view) {
		final int id = mNextActionId++;
		mActions.put(id, view);
		return id;
	}

	private void addToSection(final View view, final Alignment alignment) {
		final ViewGroup section = mSections[alignment.ordinal()];
		if (alignment == Alignment.LEFT) {
			section.addView(view, section.getChildCount() - 1);
		} else {
			section.addView(view);
		}
	}

	private int getRadioActionSize() {
		return getResources().getDisplayMetrics().widthPixels / mRadioActionSizeDivisor;
	}
}
