package cn.jalremex.usbinstaller;

/**
 * Resource ids.
 */
public final class R {
  private R() {}

  public static final class style {
    private style() {}
    public static int InstallerTheme = 2130837504;
  }

  public static final class drawable {
    private drawable() {}
    public static int brand_icon = 2130771968;
    public static int setup_tv = 2130771969;
    public static int usb_banner = 2130771970;
  }
}
