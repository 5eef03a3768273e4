package com.zenrovex.letstalkh;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.zenrovex.letstalkh";

  public static final String BUILD_TYPE = "preview";

  public static final int VERSION_CODE = 36;

  public static final String VERSION_NAME = "0.1.35";

  /** The backend: the system property letstalkh.api.base.url when set (the runs point it at the local server). */
  public static final String API_BASE_URL = System.getProperty("letstalkh.api.base.url", "https://203.0.113.10/");
}
