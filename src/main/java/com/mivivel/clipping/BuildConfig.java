package com.mivivel.clipping;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivivel.clipping";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "public";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "4.0";
  public static final boolean ADS_ON = true;
}
