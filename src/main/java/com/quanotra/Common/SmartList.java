package com.quanotra.Common;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Reference-counted list of reference-counted items. It starts with a retain count of 1 that
 * belongs to the creator. Each item it owns is retained once on entry and released once on clear.
 * Sub-list views share the backing list and never retain or release items.
 */
public class SmartList<E extends ReferenceCountable> implements Iterable<E>, ReferenceCountable
{
   @Override
   protected void finalize() throws Throwable
   {
      try
      {
         // Sub-list views own no item references, so they skip leak reporting and emergency
         // release.
         if (!mIsSubList)
         {
            if (mRetainCount > 0)
            {
               Log.e(LOG_TAG, "SmartList was not released: " + this.toString());
            }

            if (!mList.isEmpty())
            {
               Log.e(LOG_TAG, "Non cleared SmartList got to finalize(), emergency release enacted");
               // Each item still held was retained once when it entered the list, so it is
               // released exactly once here.
               for (E item : mList)
               {
                  item.release();
               }
            }
            if (DUMP_STACK_ON_LEAK && mCreationStackTrace != null)
            {
               Log.e(LOG_TAG, "SmartList stack trace: ");
               for (String line : mCreationStackTrace)
               {
                  Log.e(LOG_TAG, line);
               }
            }
         }
      }
      finally
      {
         super.finalize();
      }
   }

   public SmartList()
   {
      this(new ArrayList<E>());
   }

   public SmartList(List<E> list)
   {
      this(list, false);
   }

   private SmartList(List<E> list, boolean isSubList)
   {
      mList = list;
      mIsSubList = isSubList;

      // Items already in the passed list are retained now, which gives the list one reference per
      // item. Sub-list views skip this because their parent already holds those references.
      if (!mIsSubList)
      {
         for (E item : mList)
         {
            item.retain();
         }
         if (DUMP_STACK_ON_LEAK)
         {
            mCreationStackTrace = StackTraceUtil.getStackTraceLines();
         }
      }
   }

   public List<E> getRawList()
   {
      checkRetained();

      return Collections.unmodifiableList(mList);
   }

   /**
    * The backing list is returned directly with no retain check. Changes made through it bypass
    * retain and release.
    */
   public List<E> getModifiableRawList()
   {
      return mList;
   }

   public void add(E object)
   {
      checkRetained();

      mList.add(object);

      object.retain();
   }

   public void add(int location, E object)
   {
      checkRetained();

      mList.add(location, object);

      object.retain();
   }

   public void addAll(Collection<? extends E> collection)
   {
      checkRetained();

      mList.addAll(collection);

      for (E item : collection)
      {
         item.retain();
      }
   }

   /**
    * Items are not retained here, but clear() will still release them, so the caller's reference
    * passes to the list.
    */
   public void addAllNonRetained(Collection<? extends E> collection)
   {
      checkRetained();

      mList.addAll(collection);
   }

   public void addAll(SmartList<? extends E> otherList)
   {
      addAll(otherList.mList);
   }

   public void clear()
   {
      checkRetained();

      // The copy lets items be released after they have left the list. If clear() throws, nothing
      // is released.
      ArrayList<E> tmp = new ArrayList<E>(mList);

      try
      {
         mList.clear();
      }
      catch (UnsupportedOperationException exc)
      {
         // Should never get here, unmodifiable List called clear without calling release
         // This is going to leak all the contained objects
         Log.e(LOG_TAG, "Trying to clear a ref counted array that doesn't support clear - contents will be leaked");
         throw exc;
      }

      // Release items in order they were added
      for (E item : tmp)
      {
         item.release();
      }
   }

   public E getNonRetained(int location)
   {
      checkRetained();

      return mList.get(location);
   }

   public boolean isEmpty()
   {
      checkRetained();

      return mList.isEmpty();
   }

   @Override
   public Iterator<E> iterator()
   {
      checkRetained();

      return new SmartListIterator<E>(this, mList.iterator());
   }

   /**
    * Remove entry at given location, does not release removed object (but the object comes back to you without its lifetime being managed
    * any more).
    */
   public E removeNonReleased(int location)
   {
      checkRetained();

      return mList.remove(location);
   }

   /**
    * Remove entry at given index, does release removed object.
    */
   public void removeAndRelease(int location)
   {
      checkRetained();

      E toRemove = mList.remove(location);
      // Null entries have nothing to release. Only addAllNonRetained can insert one without
      // failing.
      if (toRemove != null)
      {
         toRemove.release();
      }
   }

   public int size()
   {
      checkRetained();

      return mList.size();
   }

   public SmartList<E> subList(int start, int end)
   {
      checkRetained();

      // This is a view over the parent's range. Structural changes to the parent make it invalid,
      // as with List.subList.
      List<E> subList = mList.subList(start, end);

      // Return a sub-list SmartList so that items in list don't get retained again
      return new SmartList<E>(subList, true);
   }

   public void sort(Comparator<E> comparator)
   {
      checkRetained();

      Collections.sort(mList, comparator);
   }

   // ReferenceCountable overrides
   @Override
   public void retain()
   {
      checkRetained();

      ++mRetainCount;
   }

   @Override
   public void release()
   {
      checkRetained();

      // When the count is about to go from 1 to 0, the contents of a non-sub-list are released
      // first. This works because clear() runs checkRetained, which still passes before the
      // decrement.
      if (mRetainCount == 1 && !mIsSubList)
      {
         // Last reference is going away, release the contained items now
         clear();
      }

      --mRetainCount;
   }

   @Override
   public void logRefCount()
   {
      Log.d(LOG_TAG, this.toString() + " retain count = " + mRetainCount);
   }

   // Checks if we are retained by at least one other object
   void checkRetained()
   {
      // After the final release the count is 0, and every further use throws, including another
      // release.
      if (mRetainCount <= 0)
      {
         throw new IllegalStateException("Attempt to use a SmartList with retain count of " + mRetainCount);
      }
   }

   private final List<E> mList;
   private final boolean mIsSubList;
   private int mRetainCount = 1;

   private List<String> mCreationStackTrace = null;

   private static final boolean DUMP_STACK_ON_LEAK = false;
   private static final String LOG_TAG = "SmartList";
}
