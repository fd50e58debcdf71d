package com.pelronix.call.uikit;

public final class R {
  private R() {}

  public static final class drawable {
    public static int call_answer = 2131165184;

    public static int call_camera_flip = 2131165185;

    public static int call_camera_off = 2131165186;

    public static int call_camera_on = 2131165187;

    public static int call_control_camera = 2131165188;

    public static int call_control_camera_off = 2131165189;

    public static int call_control_flip = 2131165190;

    public static int call_control_hangup = 2131165191;

    public static int call_control_headphones = 2131165192;

    public static int call_control_invite = 2131165193;

    public static int call_control_mic = 2131165194;

    public static int call_control_mic_off = 2131165195;

    public static int call_control_minimize = 2131165196;

    public static int call_control_phone = 2131165197;

    public static int call_control_speaker = 2131165198;

    public static int call_control_speaker_off = 2131165199;

    public static int call_group_add = 2131165200;

    public static int call_group_answer = 2131165201;

    public static int call_group_camera = 2131165202;

    public static int call_group_camera_disabled = 2131165203;

    public static int call_group_hangup = 2131165204;

    public static int call_group_mic_enabled = 2131165205;

    public static int call_group_scale = 2131165206;

    public static int call_group_search = 2131165207;

    public static int call_group_selected = 2131165208;

    public static int call_group_speaker_disabled = 2131165209;

    public static int call_group_unselected = 2131165210;

    public static int call_group_video = 2131165211;

    public static int call_hangup = 2131165212;

    public static int call_mic_off = 2131165213;

    public static int call_mic_on = 2131165214;

    public static int call_minimize = 2131165215;

    public static int call_speaker_off = 2131165216;

    public static int call_speaker_on = 2131165217;

    public static int chat_call_video_left = 2131165231;

    public static int chat_call_video_right = 2131165232;

    public static int chat_call_voice_left = 2131165233;

    public static int chat_call_voice_right = 2131165234;

    private drawable() {}
  }
}
