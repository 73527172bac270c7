/*
 * Supplies DistributionService objects to Dagger. attach looks up one binding per dependency, and
 * getDependencies reports those bindings so the linker can resolve them. get builds the service by
 * passing the signal factory to its constructor, then fills its six injected fields. attach must
 * run before get or injectMembers, because the binding fields stay null until it does.
 */
package com.valnezo.cosmicoriginsandroid.distribution;

import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.HttpUtils;
import com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger adapter for com.valnezo.cosmicoriginsandroid.distribution.DistributionService.
 */
public final class DistributionService$$InjectAdapter extends Binding<DistributionService> implements Provider<DistributionService>, MembersInjector<DistributionService> {
	private Binding<ConfigService> configServiceBinding;
	private Binding<BitmapFactory> bitmapFactoryBinding;
	private Binding<DeviceUtils> deviceUtilsBinding;
	private Binding<HttpUtils> httpUtilsBinding;
	private Binding<EntitlementService> entitlementServiceBinding;
	private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
	private Binding<SignalFactory> signalFactoryBinding;

	public DistributionService$$InjectAdapter() {
		// The two keys identify the provided type and its member injection. The true flag marks
		// the binding as a singleton, matching the @Singleton on the service.
		super("com.valnezo.cosmicoriginsandroid.distribution.DistributionService",
				"members/com.valnezo.cosmicoriginsandroid.distribution.DistributionService",
				true,
				DistributionService.class);
	}

	@Override
	public void attach(Linker linker) {
		// The signal factory is the only constructor argument, and the other six feed field
		// injection. Each request names DistributionService as the class that needs the binding.
		signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", DistributionService.class);
		configServiceBinding = (Binding<ConfigService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.configuration.ConfigService", DistributionService.class);
		bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.image.BitmapFactory", DistributionService.class);
		deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", DistributionService.class);
		httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.HttpUtils", DistributionService.class);
		entitlementServiceBinding = (Binding<EntitlementService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService", DistributionService.class);
		sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory", DistributionService.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// The constructor dependency goes in getBindings, and the six field dependencies go in
		// injectMembersBindings, mirroring how get and injectMembers use them.
		getBindings.add(signalFactoryBinding);
		injectMembersBindings.add(configServiceBinding);
		injectMembersBindings.add(bitmapFactoryBinding);
		injectMembersBindings.add(deviceUtilsBinding);
		injectMembersBindings.add(httpUtilsBinding);
		injectMembersBindings.add(entitlementServiceBinding);
		injectMembersBindings.add(sharedPreferencesFactoryBinding);
	}

	@Override
	public DistributionService get() {
		// The constructor runs first and creates the authentication signal. The fields are set
		// only afterwards, so the constructor cannot use them.
		DistributionService result = new DistributionService(signalFactoryBinding.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DistributionService object) {
		// Writing these package-visible fields directly works only because this adapter sits in
		// the same package as the service.
		object._configService = configServiceBinding.get();
		object._bitmapFactory = bitmapFactoryBinding.get();
		object._deviceUtils = deviceUtilsBinding.get();
		object._httpUtils = httpUtilsBinding.get();
		object._entitlementService = entitlementServiceBinding.get();
		object._sharedPreferencesFactory = sharedPreferencesFactoryBinding.get();
	}
}
