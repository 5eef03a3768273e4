/*
 * Supplies VoiceCallManager through AppModule's provideVoiceCallManager from six dependencies: the
 * Context, a CallStateManager, a CoroutineScope, the LetsTalkhApi client, an
 * IdentityRepairCoordinator and a CallerPhotoRepository. create only stores the providers; get
 * resolves all six, and the static method forwards them to the module and null-checks what comes
 * back.
 */
package com.zenrovex.letstalkh.di;

import android.content.Context;
import com.zenrovex.letstalkh.call.CallStateManager;
import com.zenrovex.letstalkh.call.CallerPhotoRepository;
import com.zenrovex.letstalkh.call.VoiceCallManager;
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import kotlinx.coroutines.CoroutineScope;

public final class AppModule_ProvideVoiceCallManagerFactory implements Factory<VoiceCallManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CallStateManager> callStateManagerProvider;

  /**
   * The type matches the application scope that AppModule_ProvideApplicationScopeFactory supplies;
   * which binding fills it is decided where create is called.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<LetsTalkhApi> apiProvider;

  private final Provider<IdentityRepairCoordinator> identityRepairProvider;

  private final Provider<CallerPhotoRepository> photosProvider;

  private AppModule_ProvideVoiceCallManagerFactory(Provider<Context> contextProvider,
      Provider<CallStateManager> callStateManagerProvider, Provider<CoroutineScope> scopeProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<IdentityRepairCoordinator> identityRepairProvider,
      Provider<CallerPhotoRepository> photosProvider) {
    this.contextProvider = contextProvider;
    this.callStateManagerProvider = callStateManagerProvider;
    this.scopeProvider = scopeProvider;
    this.apiProvider = apiProvider;
    this.identityRepairProvider = identityRepairProvider;
    this.photosProvider = photosProvider;
  }

  /**
   * Java evaluates arguments left to right, so the Context provider runs first and the photo
   * repository provider last; a provider that throws stops the build before the module is reached.
   */
  @Override
  public VoiceCallManager get() {
    return provideVoiceCallManager(contextProvider.get(), callStateManagerProvider.get(), scopeProvider.get(), apiProvider.get(), identityRepairProvider.get(), photosProvider.get());
  }

  public static AppModule_ProvideVoiceCallManagerFactory create(Provider<Context> contextProvider,
      Provider<CallStateManager> callStateManagerProvider, Provider<CoroutineScope> scopeProvider,
      Provider<LetsTalkhApi> apiProvider, Provider<IdentityRepairCoordinator> identityRepairProvider,
      Provider<CallerPhotoRepository> photosProvider) {
    return new AppModule_ProvideVoiceCallManagerFactory(contextProvider, callStateManagerProvider, scopeProvider, apiProvider, identityRepairProvider, photosProvider);
  }

  /**
   * The module call is positional; reordering these parameters without also reordering them in
   * AppModule fails to compile, because all six types differ.
   */
  public static VoiceCallManager provideVoiceCallManager(Context context,
      CallStateManager callStateManager, CoroutineScope scope, LetsTalkhApi api,
      IdentityRepairCoordinator identityRepair, CallerPhotoRepository photos) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideVoiceCallManager(context, callStateManager, scope, api, identityRepair, photos));
  }
}
