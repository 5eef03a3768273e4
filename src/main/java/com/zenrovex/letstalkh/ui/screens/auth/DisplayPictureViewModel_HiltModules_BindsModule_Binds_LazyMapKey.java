package com.zenrovex.letstalkh.ui.screens.auth;

/**
 * A lazy reference used to defer the initialization of the object represented by the key.
 */
public final class DisplayPictureViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must match the class's fully qualified name exactly. Renaming breaks lookup.
   */
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.auth.DisplayPictureViewModel";

  static DisplayPictureViewModel keepFieldType;
}
