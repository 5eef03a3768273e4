/*
 * Builds DeleteAccountViewModel objects for Dagger from six providers: an Android Context, the API
 * client, preferences, PIN key derivation, the database holder and the self-destruct manager.
 * create keeps the providers unresolved. get resolves them all on each call and hands them to
 * newInstance, which invokes the constructor in the same order. Because resolution happens inside
 * get, each new view model receives whatever instance each provider supplies at that moment.
 */
package com.zenrovex.letstalkh.ui.screens.settings;

import android.content.Context;

import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.security.PinKeyDerivation;
import com.zenrovex.letstalkh.security.SecurePreferences;
import com.zenrovex.letstalkh.security.SelfDestructManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeleteAccountViewModel_Factory implements Factory<DeleteAccountViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<SecurePreferences> preferencesProvider;

  private final Provider<PinKeyDerivation> derivationProvider;

  private final Provider<DatabaseHolder> databaseProvider;

  private final Provider<SelfDestructManager> destructionProvider;

  /**
   * Private; factories are obtained only through create.
   */
  private DeleteAccountViewModel_Factory(Provider<Context> contextProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> preferencesProvider,
      Provider<PinKeyDerivation> derivationProvider, Provider<DatabaseHolder> databaseProvider,
      Provider<SelfDestructManager> destructionProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.preferencesProvider = preferencesProvider;
    this.derivationProvider = derivationProvider;
    this.databaseProvider = databaseProvider;
    this.destructionProvider = destructionProvider;
  }

  @Override
  public DeleteAccountViewModel get() {
    // Resolves the six dependencies left to right in parameter order; if one throws, the view
    // model is not constructed.
    return newInstance(contextProvider.get(), apiProvider.get(), preferencesProvider.get(), derivationProvider.get(), databaseProvider.get(), destructionProvider.get());
  }

  public static DeleteAccountViewModel_Factory create(Provider<Context> contextProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<SecurePreferences> preferencesProvider,
      Provider<PinKeyDerivation> derivationProvider, Provider<DatabaseHolder> databaseProvider,
      Provider<SelfDestructManager> destructionProvider) {
    return new DeleteAccountViewModel_Factory(contextProvider, apiProvider, preferencesProvider, derivationProvider, databaseProvider, destructionProvider);
  }

  /**
   * Static and independent of providers, for callers that already hold all six dependencies; it
   * only forwards them to the constructor.
   */
  public static DeleteAccountViewModel newInstance(Context context, LetsTalkhApi api,
      SecurePreferences preferences, PinKeyDerivation derivation, DatabaseHolder database,
      SelfDestructManager destruction) {
    return new DeleteAccountViewModel(context, api, preferences, derivation, database, destruction);
  }
}
