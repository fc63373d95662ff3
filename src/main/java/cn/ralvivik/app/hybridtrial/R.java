package cn.ralvivik.app.hybridtrial;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int icon = 0x7f040000;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f0b0000;
    public static int data_extraction_rules = 0x7f0b0001;
    public static int material_camera_paths = 0x7f0b0002;
  }
}
