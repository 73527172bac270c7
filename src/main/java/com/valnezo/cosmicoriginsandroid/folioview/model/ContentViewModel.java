/*
 * Wraps a non-null model with a read/write lock for subclasses and a SignalFactory that the
 * constructor injects from the application graph, so subclass constructors can use it as soon as
 * super returns.
 */
package com.valnezo.cosmicoriginsandroid.folioview.model;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T>
{
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _writeLock = _lock.writeLock();
	protected final Lock _readLock = _lock.readLock();

	public enum DispatchChange { YES, NO };

	public final T model;

	@Inject SignalFactory _signalFactory;

	public ContentViewModel(final T model) {
		// A null model throws before injection runs.
		if (model == null) {
			throw new IllegalArgumentException("Overlay must not be null");
		}
		this.model = model;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	public abstract void reset();

}
