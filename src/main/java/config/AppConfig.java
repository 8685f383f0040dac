package config;

/**
 * Global runtime configuration of the app, held in static fields.
 * SplashActivity fills the switches from the manifest meta-data (value "on" turns a switch on)
 * and the domains from the saved preferences; screens read them and some keep state here.
 */
public class AppConfig {

    /** Preference key under which the chosen login node's region id is saved. */
    public static final String REGION_ID_KEY = "region_id";

    // ---- domains and servers ----
    /** Root (AAA) domain: manifest meta-data "domain", then the saved "domain" preference. */
    public static String rootDomain = null;
    /** User centre domain: manifest meta-data "domain_user_center", then the saved preference. */
    public static String userCenterDomain = null;
    /** Host (and port) of the Mpt parameter server, without scheme: GetPara is "http://" + baseUrl + "/GetPara.ashx". */
    public static String baseUrl = "127.0.0.1:8686";
    /** The server domain under another name, set nowhere: the remote control's voice tab reads rootDomain. */
    public static String SERVER_DOMAIN = null;
    /** Extra domain tested by the network diagnosis when configDomainEnabled is set. */
    public static String configDomain = null;
    public static boolean configDomainEnabled = false;
    /** Login domain whose node is highlighted in the node list. */
    public static String loginDomain = "";
    /** Name of the current login node. */
    public static String currentNode = null;

    // ---- switches from the manifest meta-data ----
    /** "smartplay_onoff": set-top-box link (push to TV, discovery). */
    public static boolean smartplayOnoff = false;
    /** "parental_onoff": parental control. */
    public static boolean parentalOnoff = false;
    /** "changepassword_onoff". */
    public static boolean changePasswordOnoff = false;
    /** "support_chinese", "support_thailand", "support_burma": languages offered besides English. */
    public static boolean supportChinese = false;
    public static boolean supportThailand = false;
    public static boolean supportBurma = false;
    /** "about_display". */
    public static boolean aboutDisplay = false;
    /** "community_display". */
    public static boolean communityDisplay = false;
    /** "support_favorite". */
    public static boolean favoriteEnabled = false;
    /** "oid_default". */
    public static String oidDefault = null;
    /** "remote_control_onoff". */
    public static boolean remoteControlOnoff = false;
    /** "baidu_voice": voice input on the remote control. */
    public static boolean SHOW_VOICE = false;
    /** Keeps the voice input hidden even where it would be shown. */
    public static boolean HIDE_VOICE = false;
    /** "language_choose": the user may choose the language. */
    public static boolean languageChoose = false;
    /** "user_center": login centre with several login nodes. */
    public static boolean loginCenterOnoff = false;
    /** "remote_control_new". */
    public static boolean remoteControlNew = false;
    /** "prohibit_remote_control". */
    public static boolean prohibitRemoteControl = false;
    /** "remote_control_mouse": mouse tab of the remote control. */
    public static boolean remoteControlMouse = false;
    /** "remote_control_shutdown": power button of the remote control. */
    public static boolean remoteControlShutdown = false;

    // ---- state kept while the app runs ----
    /** Shows the debug information (toggled in My TV, saved as "TEST_DISPLAY"). */
    public static boolean testDisplay = false;
    public static boolean requestPermission = true;
    public static long versionCode = 0;
    public static String language = "";
    public static boolean loggedIn = false;
    public static boolean saveAccount = true;
    public static boolean scanEnabled = true;
    public static boolean shareEnabled = true;
    /** Set-top-box protocol: a locked protocol is not changed by the box's version. */
    public static boolean protocolLocked = false;
    public static boolean useNewProtocol = true;
    /** Uses ExoPlayer instead of the platform MediaPlayer; cleared after an ExoPlayer failure. */
    public static boolean useExoPlayer = true;
    /** Package tips are shown again after a failed package request. */
    public static boolean packageTipsPending = false;
    public static boolean packageRequestFailed = false;

    // ---- list positions and groups ----
    public static String currentGroupId = "";
    public static String selectedTabId = "";
    public static String selectedGroupId = "";
    public static String secondaryGroupId = "";
    public static int selectedPosition = 0;
    public static String channelTabs = "";
    public static String vodRootTabs = "";
    public static String vodSubTabs = "";
}
