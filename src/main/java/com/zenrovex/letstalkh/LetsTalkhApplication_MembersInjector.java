/*
 * Fills the chatRepository and imageLoader fields of a LetsTalkhApplication from two providers.
 * injectMembers fetches each value and hands it to a static setter that assigns the field
 * directly, so those fields cannot be private.
 */
package com.zenrovex.letstalkh;

import coil.ImageLoader;

import com.zenrovex.letstalkh.data.repository.ChatRepository;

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
public final class LetsTalkhApplication_MembersInjector implements MembersInjector<LetsTalkhApplication> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ImageLoader> imageLoaderProvider;

  private LetsTalkhApplication_MembersInjector(Provider<ChatRepository> chatRepositoryProvider,
      Provider<ImageLoader> imageLoaderProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.imageLoaderProvider = imageLoaderProvider;
  }

  // Calls get on each provider on every injection, so an unscoped binding yields a new object each
  // time; the repository is assigned before the image loader.
  @Override
  public void injectMembers(LetsTalkhApplication instance) {
    injectChatRepository(instance, chatRepositoryProvider.get());
    injectImageLoader(instance, imageLoaderProvider.get());
  }

  public static MembersInjector<LetsTalkhApplication> create(
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ImageLoader> imageLoaderProvider) {
    return new LetsTalkhApplication_MembersInjector(chatRepositoryProvider, imageLoaderProvider);
  }

  // Static, so a component can assign the field without building this injector.
  public static void injectChatRepository(LetsTalkhApplication instance,
      ChatRepository chatRepository) {
    instance.chatRepository = chatRepository;
  }

  public static void injectImageLoader(LetsTalkhApplication instance, ImageLoader imageLoader) {
    instance.imageLoader = imageLoader;
  }
}
