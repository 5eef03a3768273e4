/*
 * Records the class key of the BindsModule map entry as the fully qualified NewGroupViewModel
 * name, plus a field of that class type.
 */
package com.zenrovex.letstalkh.ui.screens.group;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class NewGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.group.NewGroupViewModel";

  static NewGroupViewModel keepFieldType;
}
