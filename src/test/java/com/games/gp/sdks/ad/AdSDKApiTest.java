/*
 * Exercises the ad SDK through AdSDKApi and the buttons of its test MainActivity. Before each
 * test, reset puts the SDK's static state back to empty by reflection. Results are read from Host
 * logs: load results under GPSDK, calls to the game as UnitySendMessage lines under UnityPlayer,
 * and ad-network requests under their own tags. Delayed loads and retries run by driving the main
 * looper's clock by hand. AdRulesTest reuses reset, install, loadResults, loaded and IMAGES, so
 * changes to them affect both classes.
 */
package com.games.gp.sdks.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.galrolor.domination.R;
import com.games.gp.sdks.account.ImageDownloader;
import com.games.gp.sdks.account.Utils;
import com.games.gp.sdks.ad.channel.ChannelType;
import com.games.gp.sdks.ad.channel.LoaderPool;
import com.games.gp.sdks.ad.channel.Redis;
import com.games.gp.sdks.ad.channel.mobigame.MobiGame;
import com.games.gp.sdks.ad.models.PushItem;
import com.games.gp.sdks.ad.models.PushPoolManager;
import com.games.gp.sdks.ad.models.PushType;
import com.games.gp.sdks.ad.net.ADNet;
import com.games.gp.sdks.ad.util.DataCenter;
import com.games.gp.sdks.ad.util.JsonUtils;
import com.games.gp.sdks.test.MainActivity;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import host.AppRunner;
import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The ad SDK's features, through its test activity and AdSDKApi. */
@RunWith(AppRunner.class)
public class AdSDKApiTest {
    /**
     * Base of the house ads' image URLs. Tests ask ImageDownloader whether it holds a file under
     * this base.
     */
    static final String IMAGES = "https://api.adservice.example/images/";
    private Activity activity;

    @Before
    public void start() throws Exception {
        Host.server();
        ShadowLog.clear();
        // reset runs before the activity is built, so the activity starts against empty SDK
        // statics.
        reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The SDK keeps its state in statics that it never clears (OnAdReady fires once a process). */
    static void reset() throws Exception {
        // Each static is replaced with a fresh empty value through reflection, whatever its
        // access.
        field(Redis.class, "mStore").set(null, new HashMap<String, Object>());
        field(MobiGame.class, "Ads").set(null, new ArrayList<Object>());
        field(MobiGame.class, "ReloadTimes").set(null, 0);
        // These flags, if left set, would hold over a server fetch, a ready notice or a load state
        // into the next test in the same process.
        for (String flag : new String[] {"isAlreadyGetServerData", "hasNotifyAdReady", "isLoading"}) {
            field(MobiGame.class, flag).set(null, false);
        }
        field(PushPoolManager.class, "mChannels").set(null, new ArrayList<Object>());
        ((Map<?, ?>) field(LoaderPool.class, "reloadQueue").get(null)).clear();
        ((Collection<?>) field(LoaderPool.class, "failMap").get(null)).clear();
        ((Collection<?>) field(LoaderPool.class, "successMap").get(null)).clear();
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // setAccessible lets the test write private statics.
        field.setAccessible(true);
        return field;
    }

    static void install(Activity activity, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package with the shadow package manager, so the SDK's install checks see
        // it as installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    static long loadResults() {
        // Counts only successful load results; lines ending in false are skipped.
        return Host.logs("GPSDK").stream().filter(l -> l.startsWith("ad unit load result") && l.endsWith("true")).count();
    }

    /** Init from the server; admob's two units and gmg's house ad load. */
    static void loaded(Activity activity) throws Exception {
        AdSDKApi.initAd(activity, 0, "AdInit");
        // Waits for three successful loads, then expects init to have reported 1 to AdInit.
        assertTrue(Host.until(() -> loadResults() == 3));
        assertTrue(Host.logged("UnityPlayer", "UnitySendMessage(AdInit, OnInitResult, 1)"));
    }

    static boolean unity(String method, String data) {
        // True once the SDK has passed this method and data to the game object named Ads.
        return Host.logged("UnityPlayer", "UnitySendMessage(Ads, " + method + ", " + data + ")");
    }

    private void click(String label) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views by their visible text and clicks the first one. The label must match a
        // button on the test activity, or get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void initReadsTheServerConfigAndLoadsUnitsAfterTheDelay() throws Exception {
        // This button is the init button. The test expects the config to be read and the loads to
        // be held back about 5 s on the main looper.
        click("初始化");
        assertTrue(Host.until(() -> Host.logged("GPSDK", "ad config read: true")));
        long wait = nextTask();
        // The lower bound allows for time passed since the load task was posted.
        assertTrue("load delay " + wait, wait > 4800 && wait <= 5000);
        // No load has run yet while that task waits.
        assertTrue(Host.logs("InterstitialAd").isEmpty());

        assertTrue(Host.until(() -> loadResults() == 3));
        assertTrue(Host.logged("InterstitialAd", "loadAd admob-interstitial-1"));
        assertTrue(Host.logged("RewardedVideoAd", "loadAd admob-video-1"));
        assertTrue(Host.logged("GPSDK", "ad unit load result: [gmg, AD, gmg-screen-1, SUCCESS] true"));
        // Both facebook units are refused because the facebook app is not installed here, so no
        // request names an fb- unit.
        assertTrue(Host.logged("GPSDK", "its channel refuses it: [facebook, AD, fb-interstitial-1"));
        assertTrue(Host.logged("GPSDK", "its channel refuses it: [facebook, Video, fb-video-1"));
        assertFalse(Host.logged("InterstitialAd", "fb-"));
        assertFalse(Host.logged("RewardedVideoAd", "fb-"));
    }

    @Test
    public void videoPlaysToCompletionOrErrsWhenNoneIsReadyOrSkipped() throws Exception {
        AdSDKApi.ShowWithCallbackName(-1, "Ads");
        // Before init, showing position -1 reports no_ready_video at once, with an empty channel.
        assertTrue(unity("OnPlayError", "{\"channel\":\"\",\"type\":\"video\",\"position\":-1,\"error\":\"no_ready_video\"}"));

        loaded(activity);
        AdSDKApi.ShowWithCallbackName(-1, "Ads");
        // The playing flag is set when the show starts and cleared when completion is reported.
        assertTrue(DataCenter.getIsVideoPlaying());
        assertTrue(Host.until(() -> unity("OnPlayCompletion", "{\"channel\":\"admob\",\"type\":\"video\",\"position\":-1}")));
        assertFalse(DataCenter.getIsVideoPlaying());

        // After a second init, a video closed before it completes is a skip.
        long results = loadResults();
        AdSDKApi.initAd(activity, 0, "AdInit");
        assertTrue(Host.until(() -> loadResults() == results + 3));
        // A second init loads three more units. closeNextEarly makes the stub rewarded video close
        // before it completes, which the SDK reports as admob_Video_skip.
        RewardedVideoAd.closeNextEarly();
        AdSDKApi.ShowWithCallbackName(-1, "Ads");
        assertTrue(Host.until(() -> unity("OnPlayError", "{\"channel\":\"admob\",\"type\":\"video\",\"position\":-1,\"error\":\"admob_Video_skip\"}")));
        assertFalse(DataCenter.getIsVideoPlaying());
    }

    @Test
    public void interstitialPlaysToCompletion() throws Exception {
        loaded(activity);
        // Emptying MobiGame's ad list takes the house ad out, so the admob interstitial is the one
        // shown.
        field(MobiGame.class, "Ads").set(null, new ArrayList<Object>()); // the house ad, first in the config, is out
        AdSDKApi.ShowWithCallbackName(1, "Ads");
        assertTrue(DataCenter.getIsADPlaying());
        assertTrue(Host.until(() -> unity("OnPlayCompletion", "{\"channel\":\"admob\",\"type\":\"ad\",\"position\":1}")));
        assertFalse(DataCenter.getIsADPlaying());
        assertTrue(Host.logged("GPSDK", "FireabaseAnalys:admob-screen-media , none"));
    }

    @Test
    public void readyChecksAnswerFalseBeforeLoadingAndTrueAfter() throws Exception {
        // Before any load, both checks return false and also report false to the game.
        assertFalse(AdSDKApi.isAdReadyT(1, "Ads"));
        assertFalse(AdSDKApi.isVideoReadyT("Ads"));
        assertTrue(unity("OnIsAdReady", "{\"type\":\"ad\",\"position\":1,\"ready\":false}"));
        assertTrue(unity("OnIsVideoReady", "{\"type\":\"video\",\"ready\":false}"));

        loaded(activity);
        // The buttons run the same checks after loading, and their results are logged under GPSDK.
        click("是否有加载好的插屏");
        click("是否有加载好的视频");
        assertTrue(Host.logged("GPSDK", ".OnIsAdReady {\"type\":\"ad\",\"position\":1,\"ready\":true}"));
        assertTrue(Host.logged("GPSDK", ".OnIsVideoReady {\"type\":\"video\",\"ready\":true}"));
    }

    @Test
    public void houseAdShowsFromTheServerAndItsPictureOpensTheLink() throws Exception {
        // With housegame installed, the house ad shown is webgame's, and only its portrait image
        // is cached.
        install(activity, "com.example.housegame");
        loaded(activity);
        AdSDKApi.ShowWithCallbackName(1, "Ads");

        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        ImageDownloader cache = new ImageDownloader(activity);
        assertTrue(cache.isHasFile(IMAGES + "webgame-portrait.png"));
        assertFalse(cache.isHasFile(IMAGES + "webgame-landscape.png"));
        assertFalse(cache.isHasFile(IMAGES + "housegame-portrait.png"));

        ViewGroup content = page.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        // Clicking the picture opens the web link with ACTION_VIEW and no target package. The ad
        // then completes and the dialog closes.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://games.example/webgame", link.getDataString());
        assertNull(link.getPackage());
        assertTrue(Host.until(() -> unity("OnPlayCompletion", "{\"channel\":\"gmg\",\"type\":\"ad\",\"position\":1}")));
        assertFalse(page.isShowing());
    }

    @Test
    public void failedLoadsRetryAfterGrowingDelaysUntilASuccessCancels() throws Exception {
        // Sets up two admob interstitial units, u1 and u2.
        PushPoolManager.LoadConfig("{\"channels\":[{\"name\":\"admob\",\"app_id\":\"app\",\"units\":["
                + "{\"type\":\"ad\",\"unit_id\":\"u1\"},{\"type\":\"ad\",\"unit_id\":\"u2\"}]}]}");
        PushItem u1 = PushPoolManager.findPushItemByUnit(ChannelType.admob, PushType.AD, "u1");
        PushItem u2 = PushPoolManager.findPushItemByUnit(ChannelType.admob, PushType.AD, "u2");
        // Each failure of u1 schedules its retry on the main looper after the next delay in turn:
        // 60, 180, 360, then 600 s. Idling for that delay runs the retry, which logs one line.
        for (int delay : new int[] {60, 180, 360, 600}) {
            LoaderPool.addLoadFail(u1);
            assertEquals(delay * 1000L, nextTask());
            idle(delay * 1000L);
        }
        assertEquals(4, Host.logs("LoaderPool").stream().filter(l -> l.startsWith("尝试重新加载广告:[admob, AD, u1")).count());
        LoaderPool.addLoadFail(u1);
        // A fifth failure schedules nothing, so the next task time reads 0.
        assertEquals(0, next());

        // After u1's success, fresh failures of u2 and then u1 are queued again. Once 60 s pass,
        // the next task is due in 5 s.
        LoaderPool.addSuccessLoad(u1);
        LoaderPool.addLoadFail(u2);
        LoaderPool.addLoadFail(u1);
        idle(60000);
        assertEquals(5000, nextTask());
        LoaderPool.addSuccessLoad(u1);
        // A further success of u1 leaves no task queued.
        assertEquals(0, next());
    }

    private static long next() {
        // Absolute uptime in ms of the next main-looper task. It reads 0 when nothing is queued,
        // which the retry test checks.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
    }

    private static long nextTask() {
        // Delay in ms from now until that task.
        return next() - SystemClock.uptimeMillis();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void adLogsReachTheServerOnlyWhenSendLogIsOn() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Standard out is captured because the stub server prints each ad log it receives.
        System.setOut(new PrintStream(seen, true));
        try {
            loaded(activity);
            AdSDKApi.ShowWithCallbackName(1, "Ads");
            assertTrue(Host.until(() -> seen.toString().contains("result=display, site=1}")));
            // The load_success entry for admob's interstitial is sent with site 0, while the
            // display entry carries site 1.
            assertTrue(seen.toString().contains("ad log: {adversion=11, token=, type=admob, ad_type=1, result=load_success, site=0}"));
        } finally {
            System.setOut(out);
        }
        // The server config turned sending on. With it off, SendAdResult returns an empty string;
        // with it on, it returns the server's reply.
        assertTrue(AdSDKApi.isSendLog);
        AdSDKApi.isSendLog = false;
        assertEquals("", ADNet.getInstance().SendAdResult("admob", PushType.AD, 1, "display"));
        AdSDKApi.isSendLog = true;
        assertEquals("{\"status\":1}", ADNet.getInstance().SendAdResult("admob", PushType.AD, 1, "display"));
    }

    @Test
    public void helpersReadPackagesResourcesAndOpenLinks() throws Exception {
        // getRealPackageName keeps the text before '&', and isInstall applies the same cut before
        // checking.
        assertEquals("com.a.b", Utils.getRealPackageName("com.a.b&ref=x"));
        assertTrue(Utils.isInstall(activity, activity.getPackageName() + "&ref=x"));
        assertFalse(Utils.isInstall(activity, "com.example.absent"));
        assertEquals("local-facebook-app", Utils.getMetaData(activity, "com.facebook.sdk.ApplicationId"));
        // Missing meta-data gives the empty string, and a missing string resource gives the
        // default passed in.
        assertEquals("", Utils.getMetaData(activity, "absent"));
        assertEquals(R.string.app_name, Utils.getId(activity, "app_name", "string"));
        assertEquals("Domination", Utils.getString(activity, "app_name", "x"));
        assertEquals("x", Utils.getString(activity, "absent", "x"));

        Utils.callWebBrowser(activity, "https://games.example/a");
        // Without the store app installed, the browser intent names no package. Once installed,
        // the intent goes to the store package with only FLAG_ACTIVITY_NEW_TASK set.
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
        install(activity, "com.android.vending");
        Utils.callWebBrowser(activity, "https://games.example/a");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, store.getFlags());
        // startIntent with an empty package name sets no package on the intent.
        Utils.startIntent(activity, Uri.parse("market://details?id=x"), "");
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void dataCenterKeepsValuesAndTheFirstEnterTime() throws Exception {
        AdSDKApi.initAd(activity, 600000, "");
        assertTrue(Host.until(() -> Host.logged("GPSDK", "ad config read")));
        DataCenter.SetIntToSp("n", 7);
        assertEquals(7, DataCenter.GetIntFromSp("n", 0));
        assertEquals(3, DataCenter.GetIntFromSp("absent", 3));
        DataCenter.SetStringToSp("__sdk_first_enter_game_time__", "2020-01-02 03:04:05");
        // A stored first-enter time in yyyy-MM-dd HH:mm:ss is parsed back to the same value.
        assertEquals("2020-01-02 03:04:05", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DataCenter.getFirstEnterTime()));
        DataCenter.SetStringToSp("__sdk_first_enter_game_time__", "soon");
        // Text that does not parse gives a time within a minute of now.
        assertTrue(Math.abs(DataCenter.getFirstEnterTime().getTime() - System.currentTimeMillis()) < 60000);
        assertEquals("", DataCenter.loadDefaultAdConfig());
    }

    @Test
    public void jsonAndTypeParsingFallBack() throws Exception {
        JSONObject json = new JSONObject("{\"s\":null,\"n\":\"7\",\"f\":\"3.5\"}");
        // A JSON null is read as the text null, not the default.
        assertEquals("null", JsonUtils.GetString(json, "s", "d"));
        assertEquals("d", JsonUtils.GetString(json, "absent", "d"));
        assertEquals(7, JsonUtils.GetInt(json, "n", 0));
        // The text 3.5 is not an integer, so the default 0 is returned.
        assertEquals(0, JsonUtils.GetInt(json, "f", 0));
        // Parse maps 1 to Video and the unknown code 2 to Null. ParseType ignores case and gives
        // Null for null or empty text.
        assertEquals(PushType.Video, PushType.Parse(1));
        assertEquals(PushType.Null, PushType.Parse(2));
        assertEquals(PushType.Video, PushType.ParseType("VIDEO"));
        assertEquals(PushType.Null, PushType.ParseType(null));
        assertEquals(PushType.Null, PushType.ParseType(""));
    }
}
