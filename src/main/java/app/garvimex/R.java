package app.garvimex;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001e;
    public static int shortcut_new_idea_short = 0x7f0e0089;
    public static int shortcut_new_idea_long = 0x7f0e0088;
    public static int shortcut_new_idea_disabled = 0x7f0e0087;
    public static int voice_input_service_name = 0x7f0e0095;
    public static int voice_input_description = 0x7f0e0094;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_notify = 0x7f070076;
    public static int ic_launcher_foreground = 0x7f070074;
    public static int ic_launcher_background = 0x7f070073;
    public static int ic_launcher_monochrome = 0x7f070075;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class style {
    private style() {}
    public static int Theme_Garvimex = 0x7f0f010e;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f110001;
    public static int shortcuts = 0x7f110002;
    public static int voice_input_service = 0x7f110003;
    public static int file_paths = 0x7f110000;
  }

  public static final class raw {
    private raw() {}
    public static int caddy_root = 0x7f0d0000;
  }
}
