package com.pelronix.demo;

public final class R {
  private R() {}

  public static final class bool {
    public static int demo_launch_light_bars = 2130968576;

    private bool() {}
  }

  public static final class color {
    public static int demo_launch_background = 2131034116;

    private color() {}
  }

  public static final class drawable {
    public static int demo_launch_background = 2131165275;

    public static int demo_splash_icon = 2131165276;

    public static int pelronix_app_icon = 2131165283;

    private drawable() {}
  }

  public static final class style {
    public static int DemoLaunchTheme = 2131492864;

    public static int DemoLaunchThemeBase = 2131492865;

    public static int DemoTheme = 2131492866;

    private style() {}
  }
}
