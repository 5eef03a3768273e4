package com.zenrovex.letstalkh.ui.screens.auth;

/**
 * A lazy reference used to defer the initialization of the object represented by the key.
 */
public final class DisplayPictureViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.zenrovex.letstalkh.ui.screens.auth.DisplayPictureViewModel";

  /**
   * Only its type matters. The field is never assigned here.
   */
  static DisplayPictureViewModel keepFieldType;
}
