/*
 * Dagger members injector for Subscribe: it fills the EntitlementService and FolioFactory fields,
 * then lets the Operation binding inject the fields Subscribe inherits. The null provide key means
 * this binding offers no way to construct a Subscribe, only to inject one that already exists.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.model.FolioFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.valnezo.cosmicoriginsandroid.library.operation.Subscribe}.
 * 
 * @see dagger.MembersInjector
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe>
		implements MembersInjector<Subscribe> {
	private Binding<EntitlementService> _entitlementService;
	private Binding<FolioFactory> _folioFactory;
	private Binding<Operation> supertype;

	public Subscribe$$InjectAdapter() {
		super(null, "members/com.valnezo.cosmicoriginsandroid.library.operation.Subscribe", false,
				Subscribe.class);
	}

	@Override
	public void attach(Linker linker) {
		_entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService",
				Subscribe.class);
		_folioFactory = (Binding<FolioFactory>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.model.FolioFactory",
				Subscribe.class);
		// This binding is requested by its members key, so it injects Operation's own fields
		// rather than providing an Operation.
		supertype = (Binding<Operation>)linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation",
				Subscribe.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_folioFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(Subscribe object) {
		object._entitlementService = _entitlementService.get();
		object._folioFactory = _folioFactory.get();
		// Subclass fields are set before the inherited ones. doWork uses both subclass fields, so
		// injectMembers must run before the operation starts.
		supertype.injectMembers(object);
	}
}
