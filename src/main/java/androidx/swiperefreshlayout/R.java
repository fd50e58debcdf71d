package androidx.swiperefreshlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int swipeRefreshLayoutProgressSpinnerBackgroundColor = 2130903066;

    private attr() {}
  }

  public static final class styleable {
    public static int[] SwipeRefreshLayout = new int[] { 2130903066 };

    public static int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;

    private styleable() {}
  }
}
