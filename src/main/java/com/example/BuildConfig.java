package com.example;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aistudio.qsactalk.chatv3";
  public static final String BUILD_TYPE = "release";
  public static final String GEMINI_API_KEY = "MY_GEMINI_API_KEY";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final int VERSION_CODE = 108;
  public static final String VERSION_NAME = "1.08";
}
