package androidx.coordinatorlayout;

public final class R {

  private R() {}

  public static final class attr {

    private attr() {}

    public static int coordinatorLayoutStyle = 0x7f040067;
    public static int keylines = 0x7f0400a2;
    public static int layout_anchor = 0x7f0400a6;
    public static int layout_anchorGravity = 0x7f0400a7;
    public static int layout_behavior = 0x7f0400a8;
    public static int layout_dodgeInsetEdges = 0x7f0400a9;
    public static int layout_insetEdge = 0x7f0400aa;
    public static int layout_keyline = 0x7f0400ab;
    public static int statusBarBackground = 0x7f0400f2;
  }

  public static final class id {

    private id() {}

    public static int bottom = 0x7f09004a;
    public static int end = 0x7f09006b;
    public static int left = 0x7f090086;
    public static int none = 0x7f09009a;
    public static int right = 0x7f0900b0;
    public static int start = 0x7f0900d4;
    public static int top = 0x7f0900f1;
  }

  public static final class style {

    private style() {}

    public static int Widget_Support_CoordinatorLayout = 0x7f110173;
  }

  public static final class styleable {

    private styleable() {}

    public static int[] CoordinatorLayout = {0x7f0400a2, 0x7f0400f2};
    public static int CoordinatorLayout_keylines = 0;
    public static int CoordinatorLayout_statusBarBackground = 1;
    public static int[] CoordinatorLayout_Layout = {0x010100b3, 0x7f0400a6, 0x7f0400a7, 0x7f0400a8, 0x7f0400a9, 0x7f0400aa, 0x7f0400ab};
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static int CoordinatorLayout_Layout_layout_keyline = 6;
  }
}
