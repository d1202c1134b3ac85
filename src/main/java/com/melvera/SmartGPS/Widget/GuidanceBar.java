/*
 * Shows up to three turn instructions in stacked rows: the next turn, with icon, distance and
 * text, then a future turn and the one after it. New turns slide in with an add animation. advance
 * moves row 1 up by animating rows 1 and 2 and expanding row 1's icon. When that expand animation
 * ends, a posted task copies row 1's icon and distance, plus the stored future text, into row 0.
 * It then refills rows 1 and 2 from instructions cached in the meantime. While mIsAdvancing is
 * set, addInstruction for rows 1 and 2 only fills those caches.
 */
package com.melvera.SmartGPS.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.SmartGPS.R;

public class GuidanceBar extends LinearLayout {
    
    private ImageView mNextTurnImageView;
    private TextView mNextTurnDistanceView;
    private TextView mNextturnTextView;
    
    private ViewGroup mFutureTurnView;
    private ImageView mFutureTurnImageView;
    private TextView mFutureTurnDistanceView;
    
    private ViewGroup mNextFutureTurnView;
    private ImageView mNextFutureTurnImageView;
    private TextView mNextFutureTurnDistanceView;
    
    private View mMainView;
    private Animation mExpandAnimation;
    private Animation mAdvanceAnimation;
    private Animation mAddAnimation;
    
    /**
     * Set from the start of an advance, or of an add at row 0, until the expand animation's end
     * task clears it; while set, rows 1 and 2 are not changed directly.
     */
    private boolean mIsAdvancing;
    /**
     * Set only by addInstruction at row 0, so that the end of that add animation chains straight
     * into advance.
     */
    private boolean mAutoAdvancing;
    /**
     * Text that replaces row 0's text when an advance finishes; it must be set before the expand
     * animation ends.
     */
    private String mFutureText;
    
    /**
     * Instructions that arrived while advancing, applied when the advance finishes; an icon of 0
     * marks an empty slot.
     */
    private int mCachedFutureTurnIcon;
    private String mCachedFutureTurnDistance;
    private int mCachedNextFutureTurnIcon;
    private String mCachedNextFutureTurnDistance;

    
    @SuppressLint("NewApi")
    public GuidanceBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initView(context, attrs);
    }
    
    public GuidanceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initView(context, attrs);

    }
    
    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and then added, so the inflated tree becomes this layout's
        // child.
        mMainView = inflater.inflate(R.layout.view_guidancebar, null);
        this.addView(mMainView);
        
        mNextTurnImageView = (ImageView)mMainView.findViewById(R.id.view_guidancebar_icon);    // The picture for next turn
        mNextTurnDistanceView = (TextView)mMainView.findViewById(R.id.view_guidancebar_distance);    // The distance of next turn
        mNextturnTextView = (TextView)mMainView.findViewById(R.id.view_guidancebar_text);
        
        mFutureTurnView = (ViewGroup)mMainView.findViewById(R.id.view_guidancebar_futureturn);
        mFutureTurnImageView = (ImageView)mMainView.findViewById(R.id.view_guidancebar_futureturn_icon);
        mFutureTurnDistanceView = (TextView)mMainView.findViewById(R.id.view_guidancebar_futureturn_distance);
        
        mNextFutureTurnView = (ViewGroup)mMainView.findViewById(R.id.view_guidancebar_nextfutureturn);
        mNextFutureTurnImageView = (ImageView)mMainView.findViewById(R.id.view_guidancebar_nextfutureturn_icon);
        mNextFutureTurnDistanceView = (TextView)mMainView.findViewById(R.id.view_guidancebar_nextfutureturn_distance);
        
        mExpandAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_guidancebar_expand);
        mAdvanceAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_guidancebar_advance);
        mExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
            
            public void onAnimationEnd(Animation animation) {
                // The row swap is posted to the view's handler, so it runs as a later message
                // rather than inside the animation callback.
                getHandler().post(new Runnable() {
                    public void run() {
                        // The animation has just ended. Reset things.
                        mIsAdvancing = false;
                        
                        mFutureTurnView.setAnimation(null);
                        mFutureTurnImageView.setAnimation(null);                     
                        // Row 0 takes row 1's current drawable and distance, plus the stored
                        // future text, completing the move up.
                        mNextTurnImageView.setImageDrawable(mFutureTurnImageView.getDrawable());
                        mNextTurnImageView.invalidate();
                        
                        setText(mFutureText);
                        setDistanceText(mFutureTurnDistanceView.getText());
                       
                        // The flag was cleared above, so addInstruction below takes its direct
                        // path instead of caching again. A cached future turn goes into row 1:
                        // updated in place while row 2 is shown, otherwise added with its
                        // animation. With nothing cached, row 1 is hidden.
                        if (mCachedFutureTurnIcon > 0) {
                            if (GuidanceBar.this.mNextFutureTurnView.getVisibility() == View.VISIBLE) {
                                updateInstruction(1, mCachedFutureTurnIcon, mCachedFutureTurnDistance);
                            } else {
                                addInstruction(1, mCachedFutureTurnIcon, mCachedFutureTurnDistance);
                            }
                            mCachedFutureTurnIcon = 0;
                            mCachedFutureTurnDistance = null;
                        } else {
                            GuidanceBar.this.mFutureTurnView.setVisibility(View.GONE);
                        }
                        
                        // A cached row-2 turn is shown in row 2 and also kept as the future-turn
                        // cache, as addInstruction(2, …) does when not advancing. The next expand
                        // end then puts it into row 1, and hasFutureInstruction sees it while
                        // advancing. Otherwise row 2 is hidden.
                        if (mCachedNextFutureTurnIcon > 0) {
                            addInstruction(2, mCachedNextFutureTurnIcon, mCachedNextFutureTurnDistance);
                            
                            mCachedFutureTurnIcon = mCachedNextFutureTurnIcon;
                            mCachedFutureTurnDistance = mCachedNextFutureTurnDistance;
                            mCachedNextFutureTurnIcon = 0;
                            mCachedNextFutureTurnDistance = null;
                        } else {
                            GuidanceBar.this.mNextFutureTurnView.setVisibility(View.GONE);
                        }
                        
                        // Brings back row 1's distance, which advance hid for the move.
                        GuidanceBar.this.mFutureTurnDistanceView.setVisibility(View.VISIBLE);
                        
                    }
                });
            }
        });
        
        mAddAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_guidancebar_add);
        mAddAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
            
            public void onAnimationEnd(Animation animation) {
                 // All rows share this add animation, but only an add at row 0 sets the flag. The
                 // flag is cleared before advance, so the chain runs once.
                 if(mAutoAdvancing)
                 {
                     mAutoAdvancing = false;
                     advance();
                 }
            }
        });

    }
    
    public void setDistanceText(CharSequence distanceText) {
        // Null or empty text hides the distance field; any other text shows it.
        if ((distanceText == null)||(distanceText.length() == 0)) {
            mNextTurnDistanceView.setVisibility(View.GONE);
        } else {
            mNextTurnDistanceView.setVisibility(View.VISIBLE);
        }
        
        mNextTurnDistanceView.setText(distanceText);
        mNextTurnDistanceView.invalidate();
    }
    
    public void setText(int textId) {
        mNextturnTextView.setText(textId);
        mNextturnTextView.invalidate();
    }
    
    public void setText(String sourceText) {
        mNextturnTextView.setText(sourceText);
        mNextturnTextView.invalidate();
    }
    
    public void setFutureInstructionText(String sourceText) {
        mFutureText = sourceText;
    }
    
    public void setIcon(int imageId) {
        mNextTurnImageView.setImageResource(imageId);
        mNextTurnImageView.invalidate();
    }
    
    public ImageView getImageView() {
        return mNextTurnImageView;
    }
    
    public ImageButton getCancelButton() {
        return (ImageButton)findViewById(R.id.view_guidancebar_cancelButton);
    }
    
    /**
     * Updates the turn icon and distance to next for the guidance bar instruction at position 'position'.
     * 
     * @param position position of maneuver in guidance bar, valid values are 0, 1 or 2
     * @param turnIcon Next turn icon
     * @param distToNextTurn distance to next turn
     */
    public void updateInstruction(int position, int turnIcon, String distToNextTurn) {
        // Only replaces icon and distance; visibility, animations and the caches stay as they are.
        if (position == 0) {// Update next turn that's currently shown in the View
            mNextTurnImageView.setImageResource(turnIcon);
            mNextTurnDistanceView.setText(distToNextTurn);
        } else if (position == 1){// Update future turn (the one under next turn)
            mFutureTurnImageView.setImageResource(turnIcon);
            mFutureTurnDistanceView.setText(distToNextTurn);
        } else if (position == 2){// Update future turn 2 (the one under future turn)
            mNextFutureTurnImageView.setImageResource(turnIcon);
            mNextFutureTurnDistanceView.setText(distToNextTurn);
        } else {
            throw new IndexOutOfBoundsException("position is not withing [0:2]");
        }
    }
    

    /**
     * Add an instruction to the guidance bar; at position 0 it is shown as future turn and then advanced to the next turn
     * 
     * @param position position of maneuver in guidance bar, valid values are 0, 1 or 2
     * @param turnIcon Next turn icon
     * @param distToNextTurn distance to next turn
     */
    public void addInstruction(int position, int turnIcon, String distToNextTurn) {
        if (position == 0) {// Update next turn that's currently shown in the View
            // Adding a next turn in the middle of an advance first drops that advance, its caches,
            // and rows 1 and 2.
            if (mIsAdvancing) {
                reset();
            }
            // The flag is set before the add starts, so turns for rows 1 and 2 arriving during the
            // add, and the advance after it, go to the caches. The new turn is placed in row 1 and
            // moved to row 0 once the add animation ends.
            mIsAdvancing = true;
            updateInstruction(1, turnIcon, distToNextTurn);    
            mAutoAdvancing = true;
            mFutureTurnView.setVisibility(View.VISIBLE);
            mFutureTurnView.startAnimation(mAddAnimation);
        } else if (position == 1){// Update future turn (the one under next turn)
             // While advancing, row 1 is about to move up, so the turn is cached for the expand
             // end task.
             if (mIsAdvancing) {
                 mCachedFutureTurnIcon = turnIcon;
                 mCachedFutureTurnDistance = distToNextTurn;
             } else {
                 updateInstruction(1, turnIcon, distToNextTurn);
                 mFutureTurnView.setVisibility(View.VISIBLE);
                 mFutureTurnView.startAnimation(mAddAnimation);
             }
        } else if (position == 2){// Update future turn 2 (the one under future turn)
             if (mIsAdvancing) {
                 mCachedNextFutureTurnIcon = turnIcon;
                 mCachedNextFutureTurnDistance = distToNextTurn;
             } else {
                 updateInstruction(2, turnIcon, distToNextTurn);
                 mNextFutureTurnView.setVisibility(View.VISIBLE);
                 mNextFutureTurnView.startAnimation(mAddAnimation);
                 // Also remembered as the future-turn cache, which the expand end task applies to
                 // row 1 after the next advance.
                 mCachedFutureTurnIcon = turnIcon;
                 mCachedFutureTurnDistance = distToNextTurn;
             }
        } else {
            throw new IndexOutOfBoundsException("position is not withing [0:2]");
        }
    }
    
    public void advance() {
        mIsAdvancing = true;
        // Rows 1 and 2 run the advance animation and row 1's icon the expand animation, whose end
        // task does the actual swap. With row 1 hidden there is nothing to move, so the flag is
        // dropped again.
        if (mFutureTurnView.getVisibility() == View.VISIBLE) {
            mFutureTurnView.startAnimation(mAdvanceAnimation);
            if (mNextFutureTurnView.getVisibility() == View.VISIBLE) {
                mNextFutureTurnView.startAnimation(mAdvanceAnimation);
            }
            mFutureTurnDistanceView.setVisibility(View.GONE);
            mFutureTurnImageView.startAnimation(mExpandAnimation);
        } else {
            mIsAdvancing = false;
        }
    }
    
    /**
     * Removes the future turn instructions (1 and 2) and cancels any on-going animation that might apply to them
     */
    public void reset() {
        mFutureTurnImageView.clearAnimation();
        mFutureTurnView.clearAnimation();
        mNextFutureTurnView.clearAnimation();
        // Clears the flag and all caches and hides rows 1 and 2, leaving row 0 as it is.
        mIsAdvancing = false;
        mCachedFutureTurnIcon = 0;
        mCachedFutureTurnDistance = null;
        mCachedNextFutureTurnIcon = 0;
        mCachedNextFutureTurnDistance = null;
        mFutureTurnView.setVisibility(View.GONE);
        mNextFutureTurnView.setVisibility(View.GONE);
    }
    
    /**
     * Returns true if an instruction after the current turn instruction exists
     */
    public boolean hasFutureInstruction() {
        boolean result;
        // During an advance, row 1 is still visible but is becoming the next turn, so the answer
        // comes from the cache instead. For example, one future turn shown and nothing cached
        // gives false while advancing, true otherwise.
        if (mIsAdvancing) {
            result = (mCachedFutureTurnIcon > 0);
        } else {
            result = (mFutureTurnView.getVisibility() == View.VISIBLE);
        }
        return result;
    }
    
}
