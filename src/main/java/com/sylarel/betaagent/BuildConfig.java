package com.sylarel.betaagent;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.sylarel.betaagent";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2518;
  public static final String VERSION_NAME = "6.2-prototype";
  public static final String SYLAREL_SERVER_KEY = "";
  public static final String SYLAREL_SERVER_URL = "";
  public static final String META_APP_ID = "YOUR_META_APP_ID";
  public static final String META_CLIENT_TOKEN = "";
  public static final String SYLAREL_ADMIN_PUBKEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmlmL3GKsYpw43rmE+hsSqUpgTeHU90wkSLt+xIU3qt1DqGFK+pI0CY4QJXmPqGRRKv0HjeNl1NG6b3A3bZAbKA==";
  public static final String SYLAREL_ADMIN_URL = "https://admin-api.example";
}
