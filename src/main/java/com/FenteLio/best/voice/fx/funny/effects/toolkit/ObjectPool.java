/*
 * Released objects are kept in a fixed array used as a stack: getObject pops the most recently
 * released one, and putObject drops the object when the array is full.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import java.lang.reflect.Array;

/**
 * Keeps up to size released objects for reuse. Released objects are reset before they are kept;
 * an empty pool creates a new one. Safe to share between threads.
 */
public abstract class ObjectPool<T> {
	private final T[] free;
	private int count = 0;

	@SuppressWarnings("unchecked")
	public ObjectPool(int size, Class<T> type) {
		free = (T[]) Array.newInstance(type, size);
	}

	public T getObject() {
		synchronized (this) {
			if (count > 0) {
				T obj = free[--count];
				free[count] = null;
				return obj;
			}
		}
		return createObject();
	}

	public void putObject(T obj) {
		// resetObject runs outside the lock, and its return value, not obj, is what the pool
		// keeps.
		T reset = resetObject(obj);
		synchronized (this) {
			if (count < free.length) {
				free[count++] = reset;
			}
		}
	}

	protected abstract T createObject();

	protected abstract T resetObject(T obj);
}
