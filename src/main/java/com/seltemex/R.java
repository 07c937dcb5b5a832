package com.seltemex;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was generated from the resource data.
 * It should not be modified by hand.
 */

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background_dark = 2130837506;

    public static int dark_green = 2130837509;

    public static int gold = 2130837510;

    public static int surface_dark = 2130837513;
  }

  public static final class raw {
    private raw() {}

    public static int dice_roll = 2131230720;

    public static int dice_stop = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int Theme_NfcBank = 2131361800;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131492864;

    public static int nfc_tech_filter = 2131492865;
  }
}
