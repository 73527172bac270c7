/*
 * Constructs PreviewCachingStrategyFactory with its no-argument constructor, then sets its
 * FolioPreviewProvider field from the graph. attach must run first, because it resolves the
 * provider binding that get and injectMembers read.
 */
package com.valnezo.cosmicoriginsandroid.library;

import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs and injects PreviewCachingStrategyFactory.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory>
		implements Provider<PreviewCachingStrategyFactory>, MembersInjector<PreviewCachingStrategyFactory> {
	private Binding<FolioPreviewProvider> _folioPreviewProvider;

	public PreviewCachingStrategyFactory$$InjectAdapter() {
		// Provides the factory under its class name and injects its members under the members key;
		// true marks it a singleton.
		super("com.valnezo.cosmicoriginsandroid.library.PreviewCachingStrategyFactory",
				"members/com.valnezo.cosmicoriginsandroid.library.PreviewCachingStrategyFactory", true,
				PreviewCachingStrategyFactory.class);
	}

	@Override
	public void attach(Linker linker) {
		_folioPreviewProvider = (Binding<FolioPreviewProvider>) linker
				.requestBinding("com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only the provider is listed, as a members-injection dependency; nothing goes to
		// getBindings, since the constructor takes no arguments.
		injectMembersBindings.add(_folioPreviewProvider);
	}

	@Override
	public PreviewCachingStrategyFactory get() {
		PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(PreviewCachingStrategyFactory object) {
		object._folioPreviewProvider = _folioPreviewProvider.get();
	}

}
