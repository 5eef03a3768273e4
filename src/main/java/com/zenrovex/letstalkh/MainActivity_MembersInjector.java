/*
 * Fills the call-handling, API, secure-preference and self-destruct fields of a MainActivity from
 * providers passed to create. injectMembers pulls one value from each provider and passes it to
 * the matching static setter, which writes the activity's field directly. Each injectX method can
 * also be called alone, which lets a component set one field without building this injector.
 */
package com.zenrovex.letstalkh;

import com.zenrovex.letstalkh.call.CallStateManager;
import com.zenrovex.letstalkh.call.CallUiController;
import com.zenrovex.letstalkh.call.GroupCallManager;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.security.SecurePreferences;
import com.zenrovex.letstalkh.security.SelfDestructManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  // Providers are kept instead of values, so each injection calls get again; whether that returns
  // a shared instance depends on how the binding is scoped.
  private final Provider<CallStateManager> callStateManagerProvider;

  private final Provider<GroupCallManager> groupCallManagerProvider;

  private final Provider<CallUiController> callUiProvider;

  private final Provider<LetsTalkhApi> appApiProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<SelfDestructManager> selfDestructProvider;

  private MainActivity_MembersInjector(Provider<CallStateManager> callStateManagerProvider,
      Provider<GroupCallManager> groupCallManagerProvider,
      Provider<CallUiController> callUiProvider, Provider<LetsTalkhApi> appApiProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<SelfDestructManager> selfDestructProvider) {
    this.callStateManagerProvider = callStateManagerProvider;
    this.groupCallManagerProvider = groupCallManagerProvider;
    this.callUiProvider = callUiProvider;
    this.appApiProvider = appApiProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.selfDestructProvider = selfDestructProvider;
  }

  // Runs the setters in a fixed order, callStateManager first and selfDestruct last. If a
  // provider's get throws, the fields set before it stay assigned and the rest stay unset.
  @Override
  public void injectMembers(MainActivity instance) {
    injectCallStateManager(instance, callStateManagerProvider.get());
    injectGroupCallManager(instance, groupCallManagerProvider.get());
    injectCallUi(instance, callUiProvider.get());
    injectAppApi(instance, appApiProvider.get());
    injectSecurePreferences(instance, securePreferencesProvider.get());
    injectSelfDestruct(instance, selfDestructProvider.get());
  }

  // The constructor is private, so callers must come through here; arguments are positional and
  // must follow the constructor's order.
  public static MembersInjector<MainActivity> create(
      Provider<CallStateManager> callStateManagerProvider,
      Provider<GroupCallManager> groupCallManagerProvider,
      Provider<CallUiController> callUiProvider, Provider<LetsTalkhApi> appApiProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<SelfDestructManager> selfDestructProvider) {
    return new MainActivity_MembersInjector(callStateManagerProvider, groupCallManagerProvider, callUiProvider, appApiProvider, securePreferencesProvider, selfDestructProvider);
  }

  public static void injectCallStateManager(MainActivity instance,
      CallStateManager callStateManager) {
    instance.callStateManager = callStateManager;
  }

  public static void injectGroupCallManager(MainActivity instance,
      GroupCallManager groupCallManager) {
    instance.groupCallManager = groupCallManager;
  }

  public static void injectCallUi(MainActivity instance, CallUiController callUi) {
    instance.callUi = callUi;
  }

  // The API client is stored under the name appApi, and like the other setters this one overwrites
  // any value already in the field.
  public static void injectAppApi(MainActivity instance, LetsTalkhApi appApi) {
    instance.appApi = appApi;
  }

  public static void injectSecurePreferences(MainActivity instance,
      SecurePreferences securePreferences) {
    instance.securePreferences = securePreferences;
  }

  public static void injectSelfDestruct(MainActivity instance, SelfDestructManager selfDestruct) {
    instance.selfDestruct = selfDestruct;
  }
}
