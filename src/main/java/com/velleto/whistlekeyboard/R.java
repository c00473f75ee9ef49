package com.velleto.whistlekeyboard;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;

    public static int method = 0x7f0c0001;

    private xml() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;

    public static int keyboard_name = 0x7f090010;

    public static int subtype_en = 0x7f090053;

    private string() {}
  }

  public static final class color {
    public static int background = 0x7f020002;

    private color() {}
  }

  public static final class style {
    public static int Theme_Whistle = 0x7f0a000a;

    private style() {}
  }
}
