/*
 * Overlays short-lived text messages on a translucent SurfaceView. Static addMessage calls forward
 * each message to the instance registered by setView, or queue it until one is registered. Each
 * added message schedules its own REMOVE_MESSAGE after its duration, and each change asks for a
 * DRAW_MESSAGE. The Handler runs both on the thread that built the view and locks the surface
 * canvas to repaint. The surface callbacks keep mSurfaceHolder current, and the view hides itself
 * once the last message expires.
 */
package com.quanotra.EML;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

public class ScreenDebug extends SurfaceView implements Handler.Callback, SurfaceHolder.Callback 
{
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// nested types
	public static class PendingDbgMessage
	{
		/**
		 * The message is built at queue time; the duration is in seconds, since addMessage
		 * multiplies it by 1000 to get milliseconds.
		 */
		DbgMessage mMessage;
		float mDuration;
		
		PendingDbgMessage(String msg, float duration, int color)
		{
			mMessage  = new DbgMessage (msg, color);
			mDuration = duration;
		}
		
		PendingDbgMessage(String msg, float duration)
		{
			mMessage  = new DbgMessage (msg);
			mDuration = duration;
		}
	}
	
	public static class DbgMessage
	{
		public static final int DEFAULT_COLOR = android.graphics.Color.WHITE;
		
		protected DbgMessage(String msg)
		{
			// Each line is measured and drawn on its own, so "a\nbc" becomes two lines.
			mLines    = msg.split("\n");
			mColor    = DEFAULT_COLOR;
			mBounds   = null;
		}
		
		protected DbgMessage(String msg, int color)
		{
			mLines    = msg.split("\n");
			mColor    = color;
			mBounds   = null;
		}
		
		/**
		 * Computed once and cached in mBounds: the width is the widest line's right edge, and the
		 * height is (textSize + spacing) truncated to int, times the line count. With 20, 3 and
		 * three lines that gives 23 x 3 = 69. Later calls return the cached Rect whatever Paint
		 * they are given, and left and top stay 0.
		 */
		protected Rect getBounds (Paint p, float textVerticalSpacing)
		{
			Rect retVal;
			if (mBounds != null)
			{
				retVal = mBounds;
			}
			else
			{
				mBounds           = new Rect();
				Rect lineBounds   = new Rect();
				
				for(int i = 0; i < mLines.length; i++)
				{
					p.getTextBounds(mLines[i], 0, mLines[i].length(), lineBounds);
					if (mBounds.right < lineBounds.right)
					{
						mBounds.right = lineBounds.right;
					}
				}
				
				mBounds.bottom = (int)(p.getTextSize() + textVerticalSpacing) * mLines.length;
			
				retVal = mBounds;
			}
			
			return retVal;
		}
		
		/**
		 * Draws each line at baseline y, stepping down by the text size plus lineSep. It returns
		 * the baseline after the last line so the caller can stack the next message below it.
		 */
		protected float draw (Canvas c, Paint p, float x, float y, float lineSep)
		{
			p.setColor(mColor);
			for(int i = 0; i < mLines.length; i++)
			{
				c.drawText(mLines[i], x, y, p);
				y += p.getTextSize() + lineSep;
			}
			return y;
		}
		
		protected String[]  mLines;
		protected int       mColor;
		Rect                mBounds;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// data members
	static final int            REMOVE_MESSAGE  = 0;
	/**
	 * Handler codes: a REMOVE_MESSAGE carries the DbgMessage to drop in obj, and a DRAW_MESSAGE
	 * repaints the surface.
	 */
	static final int            DRAW_MESSAGE    = 1;
	                            
	static final int            BACKGROUND_COLOR = android.graphics.Color.argb(175, 0, 0, 0); // translucent black
	/**
	 * Set by setView; while it is null, static addMessage queues into smPending instead.
	 */
	static ScreenDebug          smInstance = null;
	/**
	 * Created for the first queued message, then replayed and set back to null by setView.
	 */
	static Vector<PendingDbgMessage> smPending = null;
	Vector<DbgMessage>          mMessages;
	SurfaceHolder               mSurfaceHolder;
	Handler                     mHandler;
	/**
	 * When set, static addMessage also echoes the text to DebugServices.commonPrint or to logcat,
	 * whether or not an instance exists.
	 */
	public static boolean       smEchoToCommonPrintf = false;
	public static boolean       smEchoToLogCat = false;

	//////////////////////////////////////////////////////////////////////////////////////////
	// static functions

	// just send it to the instance, if it exists, otherwise, let's add it to the list of  
	// pending screen debugs
	public static void addMessage (float duration, String msg)
	{
		if (smEchoToCommonPrintf)
		{
			DebugServices.commonPrint("ScreenDebug: " + msg + "\n");
		}
		if (smEchoToLogCat)
		{
			android.util.Log.i("ScreenDebug", msg);
		}
		
		if (smInstance != null)
		{
			smInstance.addMessage(new DbgMessage(msg), duration);
		}
		else
		{
			if (smPending == null)
			{
				smPending = new Vector<PendingDbgMessage>();
			}
			// Queued with its duration, which only starts counting when setView replays it.
			smPending.add(new PendingDbgMessage(msg, duration));
		}
	}
	
	public static void addMessage (float duration, int color, String msg)
	{
		if (smEchoToCommonPrintf)
		{
			DebugServices.commonPrint("ScreenDebug: " + msg + "\n");
		}
		if (smEchoToLogCat)
		{
			android.util.Log.i("ScreenDebug", msg);
		}

		if (smInstance != null)
		{
			smInstance.addMessage(new DbgMessage (msg, color), duration);
		}
		else
		{
			if (smPending == null)
			{
				smPending = new Vector<PendingDbgMessage>();
			}
			smPending.add(new PendingDbgMessage(msg, duration, color));
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	
	public ScreenDebug (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public ScreenDebug(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	protected void init()
	{
		mMessages = new Vector<DbgMessage>();
		mSurfaceHolder = null;
		// Handler(Callback) binds to the current thread's Looper, so the view must be built on a
		// looper thread, and handleMessage then runs there.
		mHandler = new Handler(this);
		// Queues a first draw; while no surface exists, that draw only sets the view visible.
		mHandler.sendMessage(mHandler.obtainMessage(DRAW_MESSAGE));
		setVisibility(VISIBLE);
		
		// Make us transparent
		SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // The translucent format lets whatever lies beneath show through the pixels that onDraw
        // clears.
        holder.setFormat(PixelFormat.TRANSLUCENT);
	}
	
	public static void setView(ScreenDebug instance)
	{
		smInstance = instance;
		if (smPending != null)
		{
			// Replays queued messages in order, and each gets its full duration counted from now.
			for (int i = 0; i < smPending.size(); i++)
			{
				PendingDbgMessage pending = smPending.elementAt(i);
				smInstance.addMessage(pending.mMessage, pending.mDuration);
			}
			smPending = null;
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Clears to transparent first so that removed messages leave nothing behind.
		canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
		if (!mMessages.isEmpty())
		{
		
			// Create a rect to cover the area of the screen with text
			
			Paint paint = new Paint();

			float textSize          = 20;
			float textVertSpacing   = 3;
			float messageVertSpacing= 2;
			float borderSize        = 10;
			
			paint.setTextSize(textSize);
			
			Rect bounds = new Rect();
			
			for(int i = 0; i < mMessages.size(); i++)
			{
				Rect msgBounds = mMessages.elementAt(i).getBounds(paint, textVertSpacing);
				if (bounds.right < msgBounds.right)
				{
					bounds.right  = msgBounds.right;
				}
				// Each message adds its height plus a 2 px gap; the compound assignment truncates
				// the float sum to int.
				bounds.bottom += msgBounds.bottom + messageVertSpacing;
			}
			
			// Example: messages of one and two lines add 23+2 and 46+2, giving 73, then 93 with
			// the two 10 px borders; the width gains 20 px the same way.
			bounds.bottom = (int)(bounds.bottom + (borderSize * 2));
			bounds.right  = (int)(bounds.right + (borderSize * 2));
			
			paint.setColor(BACKGROUND_COLOR); 			
			canvas.drawRect(bounds, paint);
			
			// drawText places text by baseline, so the first baseline sits one text size below the
			// top border, at 30.
			float y = borderSize + textSize;
			for (int i = 0; i < mMessages.size(); i++)
			{
				y = mMessages.elementAt(i).draw (canvas, paint, borderSize, y, textVertSpacing)
					+ messageVertSpacing;
			}			
		}
  	}

	@Override
	public synchronized boolean handleMessage(Message msg)
	{
		boolean retVal = false;
		switch(msg.what)
		{
			case DRAW_MESSAGE:
			{
				// With no surface there is nothing to lock; surfaceCreated will request the real
				// draw.
				if (mSurfaceHolder == null)
				{
					// Becoming visible again lets the surface be recreated.
					setVisibility(VISIBLE);
					retVal = true;
					break;
				}

				// Make sure we are visible, although we may not always be
				setVisibility(VISIBLE);
				
				// Draw to the canvas
				Canvas c = null;
				try
				{
					// The canvas stays locked until unlockCanvasAndPost in the finally block, so
					// it is released even if drawing throws.
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder)
					{
						// View.draw leads to onDraw, which paints the messages into the locked
						// canvas.
						draw (c);
					}
				}
				finally
				{
					// If we got a canvas from somewhere, unlock and post it.
					if (c != null)
					{
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
				
				retVal = true;
			}
			break;
			// obj is the DbgMessage scheduled by addMessage; DbgMessage does not override equals,
			// so remove drops that exact object.
			case REMOVE_MESSAGE:
			{
				// Remove the message from the list
				mMessages.remove((DbgMessage)msg.obj);
				// If we got all gone, then reflect that in the view
				if (mMessages.isEmpty())
				{
					// With nothing left, the view is hidden and any queued draw is cancelled.
					setVisibility(INVISIBLE);
					mHandler.removeMessages(DRAW_MESSAGE);
				}
				else
				{
					// Otherwise, request another re-draw
					this.requestRedraw();
				}
				retVal = true;
			}
			break;
		}
		return retVal;
	}
	
	synchronized void addMessage (DbgMessage dbgMessage, float duration)
	{
		mMessages.addElement(dbgMessage);
		// Removal is scheduled per message: 2.5 s becomes 2500 ms, and the long cast truncates, so
		// a duration under 1 ms removes the message at once.
		mHandler.sendMessageDelayed(Message.obtain(mHandler, REMOVE_MESSAGE, dbgMessage), (long)(1000 * duration));
		requestRedraw();
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
        mSurfaceHolder = holder;
        this.requestRedraw();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Cleared so that DRAW_MESSAGE stops locking a destroyed surface.
		mSurfaceHolder = null;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		mSurfaceHolder = holder;
        this.requestRedraw();
	}
	
	public synchronized void requestRedraw()
	{
		// At most one DRAW_MESSAGE is queued, so several adds made before the handler runs
		// collapse into a single repaint.
		if (!mHandler.hasMessages(DRAW_MESSAGE))
		{
			mHandler.sendMessage(mHandler.obtainMessage(DRAW_MESSAGE));
		}
	}
}
