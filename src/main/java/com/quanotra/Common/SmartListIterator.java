package com.quanotra.Common;

import java.util.Iterator;

/**
 * Every step checks that the owning list is still retained. Items come back without an extra
 * retain.
 */
public class SmartListIterator<E extends ReferenceCountable> implements Iterator<E>
{
   SmartListIterator(SmartList<E> list, Iterator<E> iterator)
   {
      mList = list;
      mIterator = iterator;
   }

   @Override
   public boolean hasNext()
   {
      mList.checkRetained();

      return mIterator.hasNext();
   }

   @Override
   public E next()
   {
      // The item is valid only while the list still holds its reference.
      mList.checkRetained();

      // TODO: return a smart pointer which retains and releases
      return mIterator.next();
   }

   @Override
   public void remove()
   {
      // (Notice how List lets you call this but just throws an exception - following their example)
      throw new UnsupportedOperationException("SmartList does not support remove() on its iterators");
   }

   private final SmartList<E> mList;
   private final Iterator<E> mIterator;

}
