/*
 * Creates LocalMessageTranslator, which has no dependencies. Every get returns a new translator,
 * while create always hands back one shared factory.
 */
package com.zenrovex.letstalkh.media;

import dagger.internal.Factory;

public final class LocalMessageTranslator_Factory implements Factory<LocalMessageTranslator> {
  @Override
  public LocalMessageTranslator get() {
    return newInstance();
  }

  public static LocalMessageTranslator_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LocalMessageTranslator newInstance() {
    return new LocalMessageTranslator();
  }

  /**
   * The holder class defers building the shared factory until create first reads INSTANCE.
   */
  private static final class InstanceHolder {
    static final LocalMessageTranslator_Factory INSTANCE = new LocalMessageTranslator_Factory();
  }
}
