package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static int fastScrollEnabled = 2130903041;

    public static int fastScrollHorizontalThumbDrawable = 2130903042;

    public static int fastScrollHorizontalTrackDrawable = 2130903043;

    public static int fastScrollVerticalThumbDrawable = 2130903044;

    public static int fastScrollVerticalTrackDrawable = 2130903045;

    public static int layoutManager = 2130903058;

    public static int recyclerViewStyle = 2130903061;

    public static int reverseLayout = 2130903062;

    public static int spanCount = 2130903064;

    public static int stackFromEnd = 2130903065;

    private attr() {}
  }

  public static final class dimen {
    public static int fastscroll_default_thickness = 2131099655;

    public static int fastscroll_margin = 2131099656;

    public static int fastscroll_minimum_range = 2131099657;

    public static int item_touch_helper_max_drag_scroll_per_frame = 2131099658;

    public static int item_touch_helper_swipe_escape_max_velocity = 2131099659;

    public static int item_touch_helper_swipe_escape_velocity = 2131099660;

    private dimen() {}
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 2131230771;

    private id() {}
  }

  public static final class styleable {
    public static int[] RecyclerView = new int[] { android.R.attr.orientation,
     android.R.attr.clipToPadding,
     android.R.attr.descendantFocusability,
     2130903041,
     2130903042,
     2130903043,
     2130903044,
     2130903045,
     2130903058,
     2130903062,
     2130903064,
     2130903065 };

    public static int RecyclerView_android_orientation = 0;

    public static int RecyclerView_android_clipToPadding = 1;

    public static int RecyclerView_android_descendantFocusability = 2;

    public static int RecyclerView_fastScrollEnabled = 3;

    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    public static int RecyclerView_layoutManager = 8;

    public static int RecyclerView_reverseLayout = 9;

    public static int RecyclerView_spanCount = 10;

    public static int RecyclerView_stackFromEnd = 11;

    private styleable() {}
  }
}
