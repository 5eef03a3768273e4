/*
 * Declares the one method through which SingletonC fills a LetsTalkhApplication instance.
 */
package com.zenrovex.letstalkh;

public interface LetsTalkhApplication_GeneratedInjector {
  void injectLetsTalkhApplication(LetsTalkhApplication letsTalkhApplication);
}
