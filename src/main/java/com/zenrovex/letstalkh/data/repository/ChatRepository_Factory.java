/*
 * Assembles ChatRepository from twenty-one providers covering storage, networking, the ratchet and
 * X3DH key agreement, group sender keys, notifications, media engines, translation, identity
 * repair, an IO coroutine scope and statuses. The constructor and create only store providers; all
 * work happens in get, which resolves nineteen of them immediately and passes them by position to
 * newInstance. Two dependencies are deferred. GroupRepository arrives as a memoizing Lazy and
 * StatusRepository as the raw provider, so neither is built while ChatRepository is being built.
 * This matters because GroupRepository_Factory in turn asks for ChatRepository, and resolving both
 * eagerly would loop between the two factories.
 */
package com.zenrovex.letstalkh.data.repository;

import android.content.Context;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.call.CallHistoryRepository;
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager;
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution;
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol;
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator;
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet;
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement;
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator;
import com.zenrovex.letstalkh.data.network.LetsTalkhApi;
import com.zenrovex.letstalkh.data.status.StatusRepository;
import com.zenrovex.letstalkh.di.DatabaseHolder;
import com.zenrovex.letstalkh.media.LocalMessageTranslator;
import com.zenrovex.letstalkh.media.TalkAndFlipEngine;
import com.zenrovex.letstalkh.security.SecurePreferences;
import com.zenrovex.letstalkh.service.MessageNotificationManager;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatRepository_Factory implements Factory<ChatRepository> {
  private final Provider<Context> appContextProvider;

  private final Provider<DatabaseHolder> databaseHolderProvider;

  // DoubleRatchet, X3DHKeyAgreement and PreKeyGenerator are resolved eagerly on every get. Each
  // ChatRepository receives whatever instances those bindings return at that moment.
  private final Provider<DoubleRatchet> doubleRatchetProvider;

  // apiProvider and mediaApiProvider share the type LetsTalkhApi, so the compiler cannot catch
  // them being swapped. Each must keep its own position through the constructor, create, get and
  // newInstance.
  private final Provider<LetsTalkhApi> apiProvider;

  // get never resolves this provider itself. It is wrapped in DoubleCheck.lazy so that
  // ChatRepository can reach GroupRepository after both exist.
  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<CallHistoryRepository> callHistoryProvider;

  private final Provider<LetsTalkhApi> mediaApiProvider;

  private final Provider<OkHttpClient> mediaClientProvider;

  private final Provider<X3DHKeyAgreement> x3dhKeyAgreementProvider;

  private final Provider<PreKeyGenerator> preKeyGeneratorProvider;

  private final Provider<SecurePreferences> securePreferencesProvider;

  private final Provider<LazySodiumAndroid> lazySodiumProvider;

  private final Provider<MessageNotificationManager> messageNotificationManagerProvider;

  private final Provider<SenderKeyProtocol> senderKeyProtocolProvider;

  private final Provider<SenderKeyDistribution> senderKeyDistributionProvider;

  // This GroupKeyRotationManager is resolved eagerly. GroupRepository_Factory also takes one, so
  // whether the two repositories share a manager depends on how that binding is scoped.
  private final Provider<GroupKeyRotationManager> groupKeyRotationManagerProvider;

  private final Provider<TalkAndFlipEngine> talkAndFlipEngineProvider;

  private final Provider<LocalMessageTranslator> localTranslatorProvider;

  private final Provider<IdentityRepairCoordinator> identityRepairProvider;

  // ChatRepository receives an existing scope; this factory neither creates nor cancels it.
  private final Provider<CoroutineScope> ioScopeProvider;

  // Passed through unresolved as a javax.inject.Provider, so ChatRepository decides when, and how
  // often, to ask for a StatusRepository. Each of those requests goes back to this provider.
  private final Provider<StatusRepository> statusesProvider;

  // The constructor is private, so instances come only from create. Its parameter order is the
  // order get relies on when it builds the argument list.
  private ChatRepository_Factory(Provider<Context> appContextProvider,
      Provider<DatabaseHolder> databaseHolderProvider,
      Provider<DoubleRatchet> doubleRatchetProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<LetsTalkhApi> mediaApiProvider, Provider<OkHttpClient> mediaClientProvider,
      Provider<X3DHKeyAgreement> x3dhKeyAgreementProvider,
      Provider<PreKeyGenerator> preKeyGeneratorProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<LazySodiumAndroid> lazySodiumProvider,
      Provider<MessageNotificationManager> messageNotificationManagerProvider,
      Provider<SenderKeyProtocol> senderKeyProtocolProvider,
      Provider<SenderKeyDistribution> senderKeyDistributionProvider,
      Provider<GroupKeyRotationManager> groupKeyRotationManagerProvider,
      Provider<TalkAndFlipEngine> talkAndFlipEngineProvider,
      Provider<LocalMessageTranslator> localTranslatorProvider,
      Provider<IdentityRepairCoordinator> identityRepairProvider,
      Provider<CoroutineScope> ioScopeProvider, Provider<StatusRepository> statusesProvider) {
    this.appContextProvider = appContextProvider;
    this.databaseHolderProvider = databaseHolderProvider;
    this.doubleRatchetProvider = doubleRatchetProvider;
    this.apiProvider = apiProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.callHistoryProvider = callHistoryProvider;
    this.mediaApiProvider = mediaApiProvider;
    this.mediaClientProvider = mediaClientProvider;
    this.x3dhKeyAgreementProvider = x3dhKeyAgreementProvider;
    this.preKeyGeneratorProvider = preKeyGeneratorProvider;
    this.securePreferencesProvider = securePreferencesProvider;
    this.lazySodiumProvider = lazySodiumProvider;
    this.messageNotificationManagerProvider = messageNotificationManagerProvider;
    this.senderKeyProtocolProvider = senderKeyProtocolProvider;
    this.senderKeyDistributionProvider = senderKeyDistributionProvider;
    this.groupKeyRotationManagerProvider = groupKeyRotationManagerProvider;
    this.talkAndFlipEngineProvider = talkAndFlipEngineProvider;
    this.localTranslatorProvider = localTranslatorProvider;
    this.identityRepairProvider = identityRepairProvider;
    this.ioScopeProvider = ioScopeProvider;
    this.statusesProvider = statusesProvider;
  }

  // Providers are resolved strictly left to right in argument order, so an exception from, say,
  // the DoubleRatchet provider means no later provider is called. DoubleCheck.lazy wraps
  // groupRepositoryProvider in an object that calls the provider on the first Lazy.get, under a
  // lock, and returns that same GroupRepository on every later call. statusesProvider is handed
  // over as is, with no caching.
  @Override
  public ChatRepository get() {
    return newInstance(appContextProvider.get(), databaseHolderProvider.get(), doubleRatchetProvider.get(), apiProvider.get(), DoubleCheck.lazy(groupRepositoryProvider), callHistoryProvider.get(), mediaApiProvider.get(), mediaClientProvider.get(), x3dhKeyAgreementProvider.get(), preKeyGeneratorProvider.get(), securePreferencesProvider.get(), lazySodiumProvider.get(), messageNotificationManagerProvider.get(), senderKeyProtocolProvider.get(), senderKeyDistributionProvider.get(), groupKeyRotationManagerProvider.get(), talkAndFlipEngineProvider.get(), localTranslatorProvider.get(), identityRepairProvider.get(), ioScopeProvider.get(), statusesProvider);
  }

  // Only stores the twenty-one providers and calls none of them. The factory can therefore exist
  // before its bindings have produced anything, which lets the ChatRepository and GroupRepository
  // factories refer to each other.
  public static ChatRepository_Factory create(Provider<Context> appContextProvider,
      Provider<DatabaseHolder> databaseHolderProvider,
      Provider<DoubleRatchet> doubleRatchetProvider, Provider<LetsTalkhApi> apiProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<CallHistoryRepository> callHistoryProvider,
      Provider<LetsTalkhApi> mediaApiProvider, Provider<OkHttpClient> mediaClientProvider,
      Provider<X3DHKeyAgreement> x3dhKeyAgreementProvider,
      Provider<PreKeyGenerator> preKeyGeneratorProvider,
      Provider<SecurePreferences> securePreferencesProvider,
      Provider<LazySodiumAndroid> lazySodiumProvider,
      Provider<MessageNotificationManager> messageNotificationManagerProvider,
      Provider<SenderKeyProtocol> senderKeyProtocolProvider,
      Provider<SenderKeyDistribution> senderKeyDistributionProvider,
      Provider<GroupKeyRotationManager> groupKeyRotationManagerProvider,
      Provider<TalkAndFlipEngine> talkAndFlipEngineProvider,
      Provider<LocalMessageTranslator> localTranslatorProvider,
      Provider<IdentityRepairCoordinator> identityRepairProvider,
      Provider<CoroutineScope> ioScopeProvider, Provider<StatusRepository> statusesProvider) {
    return new ChatRepository_Factory(appContextProvider, databaseHolderProvider, doubleRatchetProvider, apiProvider, groupRepositoryProvider, callHistoryProvider, mediaApiProvider, mediaClientProvider, x3dhKeyAgreementProvider, preKeyGeneratorProvider, securePreferencesProvider, lazySodiumProvider, messageNotificationManagerProvider, senderKeyProtocolProvider, senderKeyDistributionProvider, groupKeyRotationManagerProvider, talkAndFlipEngineProvider, localTranslatorProvider, identityRepairProvider, ioScopeProvider, statusesProvider);
  }

  // GroupRepository is taken as a Lazy and StatusRepository as a javax.inject.Provider rather than
  // as finished objects, so callers outside get must supply those wrappers too. The other nineteen
  // parameters are plain instances in constructor order.
  public static ChatRepository newInstance(Context appContext, DatabaseHolder databaseHolder,
      DoubleRatchet doubleRatchet, LetsTalkhApi api, Lazy<GroupRepository> groupRepository,
      CallHistoryRepository callHistory, LetsTalkhApi mediaApi, OkHttpClient mediaClient,
      X3DHKeyAgreement x3dhKeyAgreement, PreKeyGenerator preKeyGenerator,
      SecurePreferences securePreferences, LazySodiumAndroid lazySodium,
      MessageNotificationManager messageNotificationManager, SenderKeyProtocol senderKeyProtocol,
      SenderKeyDistribution senderKeyDistribution,
      GroupKeyRotationManager groupKeyRotationManager, TalkAndFlipEngine talkAndFlipEngine,
      LocalMessageTranslator localTranslator, IdentityRepairCoordinator identityRepair,
      CoroutineScope ioScope, javax.inject.Provider<StatusRepository> statuses) {
    return new ChatRepository(appContext, databaseHolder, doubleRatchet, api, groupRepository, callHistory, mediaApi, mediaClient, x3dhKeyAgreement, preKeyGenerator, securePreferences, lazySodium, messageNotificationManager, senderKeyProtocol, senderKeyDistribution, groupKeyRotationManager, talkAndFlipEngine, localTranslator, identityRepair, ioScope, statuses);
  }
}
