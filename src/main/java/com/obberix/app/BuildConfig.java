package com.obberix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obberix.avisos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "puntoDirecto";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "3.12.1";
  public static final boolean PUEDE_SER_RECEPTOR = false;
  public static final boolean SIMULAR_PAGOS = false;
  public static final String SERVIDOR = "https://servidor.example";
  public static final String WHATSAPP_AYUDA = "570000000000";
  public static final String LLAVES_ACTUALIZACIONES = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELo57HO7NwRcVK/I2lL/aFgQ/eMZcxJX3dZGXNOdq9sI0PBhwk28Itg6W5D51oqR7GUa/89XFKu7kwd7Dw8DE0g==";
  public static final String DISTRIBUCION = "directo";
  public static final String VARIANTE = "punto";
  public static final String FLAVOR_distribucion = "directo";
  public static final String FLAVOR_rol = "punto";
}
