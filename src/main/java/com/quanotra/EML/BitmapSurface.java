/*
 * Holds at most one ARGB_8888 bitmap; each create call recycles and drops the current bitmap
 * before making a new one.
 */
package com.quanotra.EML;

import android.graphics.Bitmap;

public class BitmapSurface
{
   static { initIDs(); }
   private static native void initIDs();

   public Bitmap getBitmap()
   {
      return mBitmap;
   }

   public void createBitmap(int width, int height)
   {
      recycle();
      mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
   }

   public void createBitmapCopy(Bitmap bitmap)
   {
      recycle();
      // The true argument makes the copy mutable, so it can be drawn into.
      mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
   }

   public void recycle()
   {
      if (mBitmap != null)
      {
         mBitmap.recycle();
         mBitmap = null;
      }
   }
   private Bitmap mBitmap;
   private int mNativeLockCount;
}
