/*
 * Sets the single repository field of a LiveLocationService from a ChatRepository provider. create
 * stores the provider, and injectMembers resolves it at injection time.
 */
package com.zenrovex.letstalkh.service;

import com.zenrovex.letstalkh.data.repository.ChatRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class LiveLocationService_MembersInjector implements MembersInjector<LiveLocationService> {
  private final Provider<ChatRepository> repositoryProvider;

  private LiveLocationService_MembersInjector(Provider<ChatRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<LiveLocationService> create(
      Provider<ChatRepository> repositoryProvider) {
    return new LiveLocationService_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(LiveLocationService instance) {
    // The provider is queried on every injectMembers call, so each injected service receives the
    // provider's result at that moment.
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(LiveLocationService instance,
      ChatRepository repository) {
    instance.repository = repository;
  }
}
