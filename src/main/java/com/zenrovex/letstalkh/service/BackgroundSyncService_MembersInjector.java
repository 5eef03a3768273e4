/*
 * Fills four fields of an existing BackgroundSyncService: chatRepository,
 * callSignalingCoordinator, groupCallManager and sessionInitializer. injectMembers resolves each
 * provider and assigns the result through a static helper, in that fixed order. The helpers write
 * the fields directly, so those fields must be non-private and reachable from this package.
 * Because the helpers are public static, other code can also set a single field without the whole
 * injector.
 */
package com.zenrovex.letstalkh.service;

import com.zenrovex.letstalkh.call.GroupCallManager;
import com.zenrovex.letstalkh.data.repository.ChatRepository;
import com.zenrovex.letstalkh.ui.navigation.CallSignalingCoordinator;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class BackgroundSyncService_MembersInjector implements MembersInjector<BackgroundSyncService> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<CallSignalingCoordinator> callSignalingCoordinatorProvider;

  private final Provider<GroupCallManager> groupCallManagerProvider;

  private final Provider<BackgroundSessionInitializer> sessionInitializerProvider;

  private BackgroundSyncService_MembersInjector(Provider<ChatRepository> chatRepositoryProvider,
      Provider<CallSignalingCoordinator> callSignalingCoordinatorProvider,
      Provider<GroupCallManager> groupCallManagerProvider,
      Provider<BackgroundSessionInitializer> sessionInitializerProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.callSignalingCoordinatorProvider = callSignalingCoordinatorProvider;
    this.groupCallManagerProvider = groupCallManagerProvider;
    this.sessionInitializerProvider = sessionInitializerProvider;
  }

  public static MembersInjector<BackgroundSyncService> create(
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<CallSignalingCoordinator> callSignalingCoordinatorProvider,
      Provider<GroupCallManager> groupCallManagerProvider,
      Provider<BackgroundSessionInitializer> sessionInitializerProvider) {
    return new BackgroundSyncService_MembersInjector(chatRepositoryProvider, callSignalingCoordinatorProvider, groupCallManagerProvider, sessionInitializerProvider);
  }

  @Override
  public void injectMembers(BackgroundSyncService instance) {
    // Fields are assigned one at a time. If a later provider throws, the earlier fields stay set
    // and the remaining ones are left unassigned on the service.
    injectChatRepository(instance, chatRepositoryProvider.get());
    injectCallSignalingCoordinator(instance, callSignalingCoordinatorProvider.get());
    injectGroupCallManager(instance, groupCallManagerProvider.get());
    injectSessionInitializer(instance, sessionInitializerProvider.get());
  }

  public static void injectChatRepository(BackgroundSyncService instance,
      ChatRepository chatRepository) {
    // This is a plain field write with no null check, so whatever the provider returned is stored
    // as is.
    instance.chatRepository = chatRepository;
  }

  public static void injectCallSignalingCoordinator(BackgroundSyncService instance,
      CallSignalingCoordinator callSignalingCoordinator) {
    instance.callSignalingCoordinator = callSignalingCoordinator;
  }

  public static void injectGroupCallManager(BackgroundSyncService instance,
      GroupCallManager groupCallManager) {
    instance.groupCallManager = groupCallManager;
  }

  public static void injectSessionInitializer(BackgroundSyncService instance,
      BackgroundSessionInitializer sessionInitializer) {
    // Each helper touches only one field, so calling just this one leaves the other three fields
    // as they were.
    instance.sessionInitializer = sessionInitializer;
  }
}
