package com.mivivel.clipping;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int icon_bg = 0x7f060047;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg = 0x7f0800c4;
  }

  public static final class font {
    private font() {}

    public static int bricolage = 0x7f090000;

    public static int jakarta = 0x7f090001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }
}
