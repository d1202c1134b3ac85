/*
 * Draws a row of five stars across the view's width, lit up to a fractional rating and dimmed
 * after it. setStep stores the rating and asks for a redraw, and draw reads it. Every lit star
 * uses one picture, chosen by how high the rating is. The star at the fractional point is split:
 * its left part is drawn lit and the rest dimmed, each through its own clip.
 */
package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.melvera.SmartGPS.R;

public class FavourRatingBar extends View {
	/**
	 * Five lit pictures, one per rating level; in each pass draw uses only one of them, for every
	 * lit star.
	 */
	private Drawable mEnableStarImage1;										// picture of 1 star 		
	private Drawable mEnableStarImage2;										// picture of 2 star 
	private Drawable mEnableStarImage3;										// picture of 3 star 
	private Drawable mEnableStarImage4;										// picture of 4 star 
	private Drawable mEnableStarImage5; 									// picture of 5 star 	
	private Drawable mDisableStarImage;										// picture of dimmed star
	
	/**
	 * Read on a 0 to 5 scale: below 0 every star is dimmed, and from 5 up every star is fully lit
	 * with the fifth picture.
	 */
	private float mCurStep = 0;												// current rating
	private static final int STARS_COUNT = 5;

	public FavourRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources res = context.getResources();
		mEnableStarImage1 = res.getDrawable(R.drawable.adp_favourratingbar_staron1_icon);
		mEnableStarImage2 = res.getDrawable(R.drawable.adp_favourratingbar_staron2_icon);
		mEnableStarImage3 = res.getDrawable(R.drawable.adp_favourratingbar_staron3_icon);
		mEnableStarImage4 = res.getDrawable(R.drawable.adp_favourratingbar_staron4_icon);
		mEnableStarImage5 = res.getDrawable(R.drawable.adp_favourratingbar_staron5_icon);		
		mDisableStarImage = res.getDrawable(R.drawable.adp_favourratingbar_staroff_icon);
	}	

	public FavourRatingBar(Context context) {
		this(context, null);
	}

	@Override
	public void draw(Canvas canvas) {
		
		//get the width and height                                    
		int width = getWidth() / STARS_COUNT;  
		int height = getHeight();             
		
		// Each star is a square cell, sized to the smaller of a fifth of the width and the full
		// height. For example, 500x80 gives 80-pixel cells, and the row is then centred
		// vertically.
		int step_size = width < height ? width : height;
		
		// Ratings below 2 keep the first picture; 3.7 passes the checks for 2 and 3 and picks the
		// third.
		Drawable enableStarImage = mEnableStarImage1;
		if(mCurStep >= 2)
			enableStarImage = mEnableStarImage2;
		if(mCurStep >= 3)
			enableStarImage = mEnableStarImage3;
		if(mCurStep >= 4)
			enableStarImage = mEnableStarImage4;
		if(mCurStep >= 5)
			enableStarImage = mEnableStarImage5;
		
		double cur_step_floor = Math.floor(mCurStep);
		
		canvas.save();                          
		canvas.translate(0, (height - step_size) / 2);
		for(int index = 0; index < STARS_COUNT; index++) {
			
			canvas.save();  
			canvas.translate(index * step_size, 0);                                    
			canvas.clipRect(0, 0, step_size, step_size);                        
                                          
			
			// Worked case with 2.5 and 80-pixel cells: cells 0 and 1 are lit, and cell 2 matches
			// the floor. Cell 2 gets 40 lit pixels on the left and 40 dimmed on the right, and
			// cells 3 and 4 are dimmed.
			if(index == cur_step_floor) {
				
				float star_percent = mCurStep - index;
				// A whole rating such as 3.0 lands here with nothing to light, so the cell is
				// drawn fully dimmed.
				if(star_percent == 0){
					mDisableStarImage.setBounds(0, 0, step_size, step_size);
					mDisableStarImage.draw(canvas);
				}	
				else{
					int left_step_width = Math.round(step_size * star_percent); 
				                
					//draw the full part
					canvas.save();
					enableStarImage.setBounds(0, 0, step_size, step_size);
					canvas.clipRect(0, 0, left_step_width, step_size);  
					enableStarImage.draw(canvas);
					canvas.restore(); 
					
					//draw empty part
					canvas.save();                         
					mDisableStarImage.setBounds(0, 0, step_size, step_size);
					canvas.clipRect(left_step_width, 0, step_size, step_size);
					mDisableStarImage.draw(canvas);
					canvas.restore();                   
				} 
				
				canvas.restore();            
               
			} else {
				if(index < mCurStep) {
					enableStarImage.setBounds(0, 0, step_size, step_size);
					enableStarImage.draw(canvas);
				} else {
					mDisableStarImage.setBounds(0, 0, step_size, step_size);
					mDisableStarImage.draw(canvas);
				}
                
				canvas.restore(); 
			}
		}
		
		canvas.restore();
		
		invalidate();
	}
	

	
	public void setStep(float step)
	{
		mCurStep = step;

		invalidate();
	}
}
