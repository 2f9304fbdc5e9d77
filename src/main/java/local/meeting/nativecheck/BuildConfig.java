package local.meeting.nativecheck;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.enterprise.meeting.android";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.32";
    public static final int VERSION_CODE = 33;
    public static final boolean TWILIO_VIDEO_OPT_IN = true;
    public static final boolean LIVEKIT_OPT_IN = true;
    public static final boolean CONTROLLED_TRTC_TRIAL = false;
    public static final boolean CONTROLLED_CHAT_CONTROL_PLANE = false;
    public static final int CHAT_EXPECTED_APP_ID = 0;
    public static final boolean CONTROLLED_CHAT_NATIVE = false;
    public static final boolean LOCAL_MEETING_CREATION = false;
    public static final boolean LOCAL_MEETING_TEXT = false;
}
