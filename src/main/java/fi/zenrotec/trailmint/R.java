package fi.zenrotec.trailmint;

public final class R {
  private R() {}
  public static final class color { public static int colorAccent=0x7f05002b, colorPrimary=0x7f05002c, colorPrimaryDark=0x7f05002d, ic_launcher_background=0x7f050043; private color(){} }
  public static final class drawable { public static int ic_launcher_background=0x7f070075, ic_launcher_foreground=0x7f070076, splash=0x7f070085; private drawable(){} }
  public static final class layout { public static int activity_main=0x7f0b001c; private layout(){} }
  public static final class mipmap { public static int ic_launcher=0x7f0c0000, ic_launcher_foreground=0x7f0c0001, ic_launcher_round=0x7f0c0002; private mipmap(){} }
  public static final class string { public static int app_name=0x7f0d001c, custom_url_scheme=0x7f0d0036, package_name=0x7f0d0038, title_activity_main=0x7f0d003b; private string(){} }
  public static final class style { public static int AppTheme=0x7f0e0005, AppTheme_NoActionBar=0x7f0e0006, AppTheme_NoActionBarLaunch=0x7f0e0007; private style(){} }
  public static final class xml { public static int config=0x7f100000, file_paths=0x7f100001; private xml(){} }
}
