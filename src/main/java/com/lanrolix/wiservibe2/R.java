package com.lanrolix.wiservibe2;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int default_notification_color = 0x7f06003e;
    public static int ic_launcher_background = 0x7f06004a;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_foreground = 0x7f080076;
    public static int ic_stat_name = 0x7f080077;
    public static int splash = 0x7f080088;
    public static int wiservibe = 0x7f08008d;
  }

  public static final class layout {

    private layout() {}

    public static int activity_main = 0x7f0c001c;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class string {

    private string() {}

    public static int app_name = 0x7f10001c;
    public static int custom_url_scheme = 0x7f100056;
    public static int default_web_client_id = 0x7f100057;
    public static int firebase_database_url = 0x7f10005c;
    public static int gcm_defaultSenderId = 0x7f10005d;
    public static int google_api_key = 0x7f10005e;
    public static int google_app_id = 0x7f10005f;
    public static int google_crash_reporting_api_key = 0x7f100060;
    public static int google_storage_bucket = 0x7f100061;
    public static int package_name = 0x7f10008b;
    public static int project_id = 0x7f1000b5;
    public static int title_activity_main = 0x7f1000c4;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 0x7f110005;
    public static int AppTheme_NoActionBar = 0x7f110006;
    public static int AppTheme_NoActionBarLaunch = 0x7f110007;
  }

  public static final class xml {

    private xml() {}

    public static int config = 0x7f130000;
    public static int device_filter = 0x7f130001;
    public static int file_paths = 0x7f130002;
  }
}
