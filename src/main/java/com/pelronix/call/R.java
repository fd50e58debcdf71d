package com.pelronix.call;

public final class R {
  private R() {}

  public static final class string {
    public static int pelronix_call_answer = 2131427411;

    public static int pelronix_call_hangup = 2131427430;

    public static int pelronix_call_incoming_video = 2131427432;

    public static int pelronix_call_incoming_voice = 2131427433;

    public static int pelronix_call_name = 2131427444;

    public static int pelronix_call_notification_channel = 2131427449;

    public static int pelronix_call_notification_description = 2131427450;

    public static int pelronix_call_notification_title = 2131427451;

    public static int pelronix_call_ongoing_channel = 2131427452;

    public static int pelronix_call_ongoing_content = 2131427453;

    public static int pelronix_call_ongoing_title = 2131427454;

    public static int pelronix_call_reject = 2131427461;

    private string() {}
  }
}
