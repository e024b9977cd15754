package com.vallaro.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f0500a7;
    private color() {}
  }

  public static final class drawable {
    public static int bottom=0x7f070088;
    public static int ic_launcher_background=0x7f0700e4;
    public static int ic_launcher_foreground=0x7f0700e5;
    public static int middle4=0x7f07010d;
    public static int middle6=0x7f07010e;
    public static int splash=0x7f070146;
    public static int splash_bg=0x7f070147;
    private drawable() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0b001c;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_foreground=0x7f0e0001;
    public static int ic_launcher_round=0x7f0e0002;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f11001c;
    public static int custom_url_scheme=0x7f110067;
    public static int default_web_client_id=0x7f11006a;
    public static int facebook_app_id=0x7f110074;
    public static int facebook_client_token=0x7f110075;
    public static int fb_login_protocol_scheme=0x7f110079;
    public static int firebase_database_url=0x7f11007b;
    public static int gcm_defaultSenderId=0x7f11007c;
    public static int google_api_key=0x7f11007d;
    public static int google_app_id=0x7f11007e;
    public static int google_crash_reporting_api_key=0x7f11007f;
    public static int google_storage_bucket=0x7f110080;
    public static int package_name=0x7f1100f5;
    public static int project_id=0x7f1100fb;
    public static int title_activity_main=0x7f11024c;
    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f120009;
    public static int AppTheme_NoActionBar=0x7f12000a;
    public static int AppTheme_NoActionBarLaunch=0x7f12000b;
    private style() {}
  }

  public static final class xml {
    public static int config=0x7f140000;
    public static int file_paths=0x7f140001;
    public static int network_security_config=0x7f140003;
    private xml() {}
  }
}
