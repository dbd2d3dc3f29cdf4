package io.torbetia.scribeupsdk;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_arrow_back=0x7f080152;

    public static int ic_close=0x7f08015f;

    public static int ic_refresh=0x7f080173;

    private drawable() {}
  }

  public static final class font {
    public static int plus_jakarta_sans=0x7f090000;

    public static int plus_jakarta_sans_bold=0x7f090001;

    public static int plus_jakarta_sans_regular=0x7f090002;

    private font() {}
  }

  public static final class id {
    public static int closeButton=0x7f0a00c9;

    public static int fragment_merchant_login=0x7f0a018a;

    public static int fragment_subscription_manager=0x7f0a018b;

    public static int header=0x7f0a01a0;

    public static int refreshButton=0x7f0a02a7;

    public static int titleTextView=0x7f0a0361;

    public static int webView=0x7f0a03b7;

    private id() {}
  }

  public static final class layout {
    public static int fragment_merchant_login=0x7f0d005a;

    public static int fragment_subscription_manager=0x7f0d005d;

    private layout() {}
  }

  public static final class style {
    public static int ExitButtonStyle=0x7f150135;

    private style() {}
  }
}
