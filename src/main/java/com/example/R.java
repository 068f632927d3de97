package com.example;

/** Application-specific resources for package "com.example". */
public final class R {

  private R() {}

  public static final class color {
    public static int black = 0x7f040002;

    public static int purple_200 = 0x7f040012;

    public static int purple_500 = 0x7f040013;

    public static int purple_700 = 0x7f040014;

    public static int teal_200 = 0x7f040015;

    public static int teal_700 = 0x7f040016;

    public static int white = 0x7f040019;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f06001c;

    public static int ic_launcher_foreground = 0x7f06001d;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0c0003;

    public static int default_web_client_id = 0x7f0c0021;

    public static int gcm_defaultSenderId = 0x7f0c0024;

    public static int google_api_key = 0x7f0c0025;

    public static int google_app_id = 0x7f0c0026;

    public static int google_crash_reporting_api_key = 0x7f0c0027;

    public static int google_storage_bucket = 0x7f0c0028;

    public static int project_id = 0x7f0c0066;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f0d000b;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;

    private xml() {}
  }
}
