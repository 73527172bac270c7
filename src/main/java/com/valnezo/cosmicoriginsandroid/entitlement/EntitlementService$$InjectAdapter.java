/*
 * Creates and wires EntitlementService instances for a Dagger object graph. The linker calls
 * attach to resolve a binding for each dependency key. getDependencies then tells the linker which
 * of those bindings feed the constructor and which feed fields. get builds the service from the
 * three constructor bindings and hands it to injectMembers, which fills the four remaining fields.
 * attach has to run before get or injectMembers, because every binding field is null until then.
 */
package com.valnezo.cosmicoriginsandroid.entitlement;

import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.HttpUtils;
import com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for EntitlementService. The signal factory, background executor and shared
 * preferences factory are passed to the constructor; the remaining dependencies are injected
 * into fields afterwards.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements Provider<EntitlementService>, MembersInjector<EntitlementService> {
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<SharedPreferencesFactory> sharedPrefsFactoryBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<ConfigService> configServiceBinding;
  private Binding<EntitlementXmlParser> xmlParserBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;

  public EntitlementService$$InjectAdapter() {
    // The first key names the provided type and the second its members-injection key; true marks
    // the binding as a singleton, in line with the @Singleton annotation on EntitlementService.
    super("com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService", "members/com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService", true, EntitlementService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and EntitlementService.class is passed as the
    // requiring type so that a missing binding can be traced back to this service.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", EntitlementService.class);
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", EntitlementService.class);
    sharedPrefsFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory", EntitlementService.class);
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.HttpUtils", EntitlementService.class);
    configServiceBinding = (Binding<ConfigService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.configuration.ConfigService", EntitlementService.class);
    xmlParserBinding = (Binding<EntitlementXmlParser>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.entitlement.EntitlementXmlParser", EntitlementService.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", EntitlementService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactoryBinding);
    getBindings.add(backgroundExecutorBinding);
    getBindings.add(sharedPrefsFactoryBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(configServiceBinding);
    injectMembersBindings.add(xmlParserBinding);
    injectMembersBindings.add(deviceUtilsBinding);
  }

  @Override
  public EntitlementService get() {
    // The constructor runs before any field is injected, which works because the seeding task it
    // queues only uses the preferences factory passed in as an argument.
    EntitlementService result = new EntitlementService(signalFactoryBinding.get(), backgroundExecutorBinding.get(), sharedPrefsFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementService object) {
    // These assignments overwrite whatever the fields already hold, so calling this again on an
    // existing instance re-wires it with whatever each binding now returns.
    object._httpUtils = httpUtilsBinding.get();
    object._configService = configServiceBinding.get();
    object._xmlParser = xmlParserBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
  }
}
