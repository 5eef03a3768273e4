/*
 * Builds BroadcastChatViewModel instances for Dagger from three providers. create() stores the
 * providers. Each get() call then pulls one value from each provider and hands the three values to
 * newInstance, which calls the view model constructor. The only state is the three final provider
 * fields, which are set once in the constructor.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast;

import androidx.lifecycle.SavedStateHandle;

import com.zenrovex.letstalkh.data.repository.BroadcastRepository;
import com.zenrovex.letstalkh.data.repository.ChatRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BroadcastChatViewModel_Factory implements Factory<BroadcastChatViewModel> {
  private final Provider<BroadcastRepository> broadcastRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private BroadcastChatViewModel_Factory(
      Provider<BroadcastRepository> broadcastRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.broadcastRepositoryProvider = broadcastRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public BroadcastChatViewModel get() {
    // Providers are read in constructor order: broadcast repository, chat repository, then saved
    // state. Every get() asks them again, so whether the repositories are shared between view
    // models depends on how they are scoped, not on this factory.
    return newInstance(broadcastRepositoryProvider.get(), chatRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * The constructor is private, so this is the only way to build the factory. No provider is
   * checked for null here, so a null provider only fails later, when get() dereferences it.
   */
  public static BroadcastChatViewModel_Factory create(
      Provider<BroadcastRepository> broadcastRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new BroadcastChatViewModel_Factory(broadcastRepositoryProvider, chatRepositoryProvider, savedStateHandleProvider);
  }

  /**
   * Builds the view model from values that are already resolved. get() delegates here, so both
   * paths go through one constructor call.
   */
  public static BroadcastChatViewModel newInstance(BroadcastRepository broadcastRepository,
      ChatRepository chatRepository, SavedStateHandle savedStateHandle) {
    return new BroadcastChatViewModel(broadcastRepository, chatRepository, savedStateHandle);
  }
}
