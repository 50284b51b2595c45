/*
 * Keeps a list of idle objects. getObject takes the first one under a lock, or asks the subclass
 * to create one when none remain, and release empties the list.
 */
package com.ralvalor.poc.sdk.ui.conversion.audioview;

import java.util.LinkedList;

/**
 * 对象池，用于对象的创建、获取、回收等管理
 * @param <O>
 */
abstract class ObjectPool<O> {

	private LinkedList<O> mPoolList;
	private int mCurrentSize = 0;
	private Object mSync = new Object();

	public ObjectPool() {
		mPoolList = new LinkedList<O>();
	}

	protected abstract O createNewObject();

	public O getObject() {
		synchronized (mSync) {
			if (mCurrentSize > 0) {
				O object = mPoolList.removeFirst();
				--mCurrentSize;
				return object;
			}
			return createNewObject();
		}
	}

	public void removeObject(O o) {
		if (mPoolList != null && mPoolList.size() > 0) {
			mPoolList.remove(o);
			--mCurrentSize;
		}
	}

	public void release() {
		synchronized (mSync) {
			mCurrentSize = 0;
			mPoolList.clear();
		}
	}
}
