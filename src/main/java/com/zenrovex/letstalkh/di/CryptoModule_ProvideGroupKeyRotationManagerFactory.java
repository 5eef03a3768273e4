/*
 * Supplies GroupKeyRotationManager from CryptoModule, combining the LazySodiumAndroid instance, a
 * DatabaseHolder and a SenderKeyDistribution. create stores the three providers without calling
 * them; get resolves them in that order and passes them to provideGroupKeyRotationManager, whose
 * result must be non-null.
 */
package com.zenrovex.letstalkh.di;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager;
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CryptoModule_ProvideGroupKeyRotationManagerFactory implements Factory<GroupKeyRotationManager> {
  private final Provider<LazySodiumAndroid> lazySodiumProvider;
  /**
   * DatabaseHolder needs no import because it lives in this same package.
   */
  private final Provider<DatabaseHolder> databaseHolderProvider;
  private final Provider<SenderKeyDistribution> senderKeyDistributionProvider;

  private CryptoModule_ProvideGroupKeyRotationManagerFactory(Provider<LazySodiumAndroid> lazySodiumProvider, Provider<DatabaseHolder> databaseHolderProvider, Provider<SenderKeyDistribution> senderKeyDistributionProvider) {
    this.lazySodiumProvider = lazySodiumProvider;
    this.databaseHolderProvider = databaseHolderProvider;
    this.senderKeyDistributionProvider = senderKeyDistributionProvider;
  }

  /**
   * The database holder is resolved before the sender key distribution, so if both providers do
   * work on first use, the database side runs first.
   */
  @Override
  public GroupKeyRotationManager get() {
    return provideGroupKeyRotationManager(lazySodiumProvider.get(), databaseHolderProvider.get(), senderKeyDistributionProvider.get());
  }

  public static CryptoModule_ProvideGroupKeyRotationManagerFactory create(Provider<LazySodiumAndroid> lazySodiumProvider, Provider<DatabaseHolder> databaseHolderProvider, Provider<SenderKeyDistribution> senderKeyDistributionProvider) {
    return new CryptoModule_ProvideGroupKeyRotationManagerFactory(lazySodiumProvider, databaseHolderProvider, senderKeyDistributionProvider);
  }

  /**
   * A null return from the module makes checkNotNullFromProvides throw a NullPointerException
   * instead of handing null to injection sites.
   */
  public static GroupKeyRotationManager provideGroupKeyRotationManager(LazySodiumAndroid lazySodium, DatabaseHolder databaseHolder, SenderKeyDistribution senderKeyDistribution) {
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.provideGroupKeyRotationManager(lazySodium, databaseHolder, senderKeyDistribution));
  }
}
