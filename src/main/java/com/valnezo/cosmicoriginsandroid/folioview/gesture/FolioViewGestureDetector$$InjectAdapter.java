package com.valnezo.cosmicoriginsandroid.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link FolioViewGestureDetector}.
 * Creates the object through constructor injection.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector>
		implements Provider<FolioViewGestureDetector>
{
	/**
	 * Both stay null until attach runs, and get depends on both.
	 */
	private Binding<Context> context;
	private Binding<FolioViewGestureListener> listener;

	public FolioViewGestureDetector$$InjectAdapter() {
		// The third argument marks the binding as a singleton, matching @Singleton on the class.
		super("com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector",
				"members/com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector", true,
				FolioViewGestureDetector.class);
	}

	/**
	 * This is where we look up the real linked bindings, blocking until
	 * they're available.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void attach(Linker linker) {
		context =
				(Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
		// The key string must match the key the listener's provider is registered under.
		listener =
				(Binding<FolioViewGestureListener>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureListener",
						FolioViewGestureDetector.class);
	}

	/**
	 * This returns the set of bindings that need to be injected into
	 * this constructor. The bindings must be linked before the
	 * constructor can be called.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both go into the get set because they are constructor arguments, and this class has no
		// injected fields.
		getBindings.add(context);
		getBindings.add(listener);
	}

	/**
	 * Returns a new {@link FolioViewGestureDetector} using constructor injection.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public FolioViewGestureDetector get() {
		// A null listener from its binding is rejected by the constructor.
		return new FolioViewGestureDetector(context.get(), listener.get());
	}
}
