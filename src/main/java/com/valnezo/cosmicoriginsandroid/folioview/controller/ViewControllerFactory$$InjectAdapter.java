package com.valnezo.cosmicoriginsandroid.folioview.controller;

import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ViewControllerFactory}.
 * Injects its dependencies in two phases. First it instantiates the object,
 * then it injects its members (fields and methods). This enables protects
 * against dependency cycles.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory>
		implements Provider<ViewControllerFactory>, MembersInjector<ViewControllerFactory>
{
	/**
	 * These hold bindings, not values, and stay null until attach runs.
	 */
	private Binding<SignalFactory> _signalFactory;
	private Binding<FolioViewUtils> _folioViewUtils;

	public ViewControllerFactory$$InjectAdapter() {
		// The third argument marks the binding as a singleton, matching @Singleton on the class.
		super("com.valnezo.cosmicoriginsandroid.folioview.controller.ViewControllerFactory",
				"members/com.valnezo.cosmicoriginsandroid.folioview.controller.ViewControllerFactory", true,
				ViewControllerFactory.class);
	}

	/**
	 * This is where we look up the real linked bindings, blocking until
	 * they're available.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void attach(Linker linker) {
		// Keys are fully qualified type names and must match the keys the providing bindings are
		// registered under.
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory",
				ViewControllerFactory.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils",
				ViewControllerFactory.class);
	}

	/**
	 * This returns the set of bindings that need to be injected into
	 * this constructor and static fields. The bindings must be linked before the
	 * constructor and static fields can be injected.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both go into the members set rather than the get set because they are field-injected and
		// the constructor takes no arguments.
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_folioViewUtils);
	}

	/**
	 * Returns a new {@link ViewControllerFactory} using constructor injection on methods
	 * annotated with {@code @Inject}. The returned instance's fields and methods with
	 * {@code @Inject} annotations will be injected by {@link #injectMembers}.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public ViewControllerFactory get() {
		// The object is built first and its fields filled second, so the fields are null between
		// these two lines.
		ViewControllerFactory result = new ViewControllerFactory();
		injectMembers(result);
		return result;
	}

	/**
	 * Sets the {@link ViewControllerFactory}'s {@code @Inject}-annotated fields to the
	 * appropriate values, using the bindings that were passed to {@link #attach}.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(ViewControllerFactory object) {
		// attach must have run first, or these bindings are null and the calls throw
		// NullPointerException.
		object._signalFactory = _signalFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
	}
}
