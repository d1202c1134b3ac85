package com.melvera.SmartGPS;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
