/*
 * Holds the class key of the BindsModule map entry as the fully qualified HomeViewModel name, plus
 * a field of that class type.
 */
package com.zenrovex.letstalkh.ui.screens.home;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.home.HomeViewModel";

  static HomeViewModel keepFieldType;
}
