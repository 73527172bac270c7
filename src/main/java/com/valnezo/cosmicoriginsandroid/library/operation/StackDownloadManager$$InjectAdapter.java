/*
 * Dagger binding that builds a StackDownloadManager and fills its injected fields. attach must run
 * first to resolve the Context, BackgroundExecutor and FolioOpenController bindings by key. get
 * then passes the Context to the constructor and hands the new object to injectMembers, which sets
 * the executor and controller fields.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import android.content.Context;

import com.valnezo.cosmicoriginsandroid.library.FolioOpenController;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.valnezo.cosmicoriginsandroid.library.operation.StackDownloadManager}.
 * 
 * @see javax.inject.Provider
 * @see dagger.MembersInjector
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager>
		implements Provider<StackDownloadManager>, MembersInjector<StackDownloadManager> {
	private Binding<BackgroundExecutor> executorBinding;
	private Binding<FolioOpenController> folioOpenControllerBinding;
	private Binding<Context> contextBinding;

	public StackDownloadManager$$InjectAdapter() {
		// The first key serves provision and the second serves members injection; false means this
		// binding does not cache a single instance.
		super("com.valnezo.cosmicoriginsandroid.library.operation.StackDownloadManager", "members/com.valnezo.cosmicoriginsandroid.library.operation.StackDownloadManager",
				false, StackDownloadManager.class);
	}

	@Override
	public void attach(Linker linker) {
		contextBinding = (Binding<Context>)linker.requestBinding("android.content.Context", StackDownloadManager.class);
		executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
		folioOpenControllerBinding = (Binding<FolioOpenController>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.FolioOpenController", StackDownloadManager.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> gets, Set<Binding<?>> injectMembersBindings) {
		gets.add(contextBinding);
		injectMembersBindings.add(executorBinding);
		injectMembersBindings.add(folioOpenControllerBinding);
	}

	@Override
	public StackDownloadManager get() {
		StackDownloadManager result = new StackDownloadManager(contextBinding.get());
		// Fields are set only after construction, so the values from this binding are not yet
		// there while the constructor runs.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(StackDownloadManager object) {
		object._executor = executorBinding.get();
		object._folioOpenController = folioOpenControllerBinding.get();

	}
}
