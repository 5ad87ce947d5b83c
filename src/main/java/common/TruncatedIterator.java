/*
 * Wraps an iterator so that at most max_size elements come from it; hasNext turns false at that
 * cap or when the wrapped iterator ends, and remove delegates.
 */
package common;

import java.util.Iterator;
import java.util.LinkedList;

public class TruncatedIterator<E> implements Iterator<E> {

		LinkedList<E> list;
		int max_size;
		int pos=0;
		Iterator<E> itr;
		public TruncatedIterator(LinkedList<E> list,Iterator<E> itr,int max_size) {
			this.list=list;
			this.max_size=max_size;
			this.itr=itr;
		}
		@Override
		public boolean hasNext() {
			if (pos<max_size && itr.hasNext())
				return true;
			else
				return false;
		}

		@Override
		public E next() {
			pos++;
			return itr.next();
		}
		@Override
		public void remove()
		{
			itr.remove();
		}
	}
