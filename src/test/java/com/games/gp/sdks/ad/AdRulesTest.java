/*
 * Checks the rules the ad SDK relies on, under Robolectric, after clearing the same statics as
 * AdSDKApiTest. The tests cover how PushPoolManager.LoadConfig parses channel text and how the
 * facebook channel depends on its app being installed. They also cover house-ad refetches when
 * every HTTPS handshake fails, house ads whose link names an installed app, and how a success
 * cancels LoaderPool retries. Delayed work runs by advancing the main looper's clock with idle,
 * and outcomes are read from logged lines through Host.
 */
package com.games.gp.sdks.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.games.gp.sdks.account.ImageDownloader;
import com.games.gp.sdks.ad.channel.ChannelType;
import com.games.gp.sdks.ad.channel.LoaderPool;
import com.games.gp.sdks.ad.channel.fb.FacebookManager;
import com.games.gp.sdks.ad.channel.mobigame.MobiGameManager;
import com.games.gp.sdks.ad.models.PushChannelItem;
import com.games.gp.sdks.ad.models.PushItem;
import com.games.gp.sdks.ad.models.PushPoolManager;
import com.games.gp.sdks.ad.models.PushType;
import com.games.gp.sdks.test.MainActivity;

import host.AppRunner;
import host.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The rules the ad features rest on: config parsing, channel checks, house-ad fill, the reload pool. */
@RunWith(AppRunner.class)
public class AdRulesTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        Host.server();
        // Logs and SDK statics are cleared before the activity is built, so counts of logged lines
        // and load results start from zero for each test.
        ShadowLog.clear();
        AdSDKApiTest.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs each task that falls due, so retries
        // scheduled minutes ahead fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void configSkipsUnknownChannelsAndTypesAndKeepsTheLastOnBadText() {
        // Of the channels, unity is dropped, and gmg keeps only its unit of type AD. The banner
        // unit and the empty type are skipped, and the AD/ad match ignores case.
        assertTrue(PushPoolManager.LoadConfig("{\"send_log\":0,\"channels\":[{\"name\":\"unity\",\"units\":[]},"
                + "{\"name\":\"gmg\",\"units\":[{\"type\":\"banner\",\"unit_id\":\"b\"},{\"type\":\"\",\"unit_id\":\"e\"},"
                + "{\"type\":\"AD\",\"unit_id\":\"g\"}]}]}"));
        assertFalse(AdSDKApi.isSendLog);
        List<PushChannelItem> channels = PushPoolManager.getChannels();
        assertEquals(1, channels.size());
        assertEquals(ChannelType.gmg, channels.get(0).mChannel);
        assertEquals(1, channels.get(0).mItems.size());
        assertEquals("g", channels.get(0).mItems.get(0).mUnitId);

        // A text without channels and an empty text both return false. Both leave the channels and
        // isSendLog as they were, even though the first text says send_log 1.
        assertFalse(PushPoolManager.LoadConfig("{\"send_log\":1}"));
        assertFalse(PushPoolManager.LoadConfig(""));
        assertEquals(channels, PushPoolManager.getChannels());
        assertFalse(AdSDKApi.isSendLog);
    }

    @Test
    public void facebookUnitsLoadOnlyWithTheFacebookApp() throws Exception {
        AdSDKApi.initAd(activity, 0, "AdInit");
        // Before the facebook app package is installed, the facebook channel refuses its units.
        assertFalse(FacebookManager.getInstance().validateParam(PushType.AD));
        AdSDKApiTest.install(activity, "com.facebook.katana");
        assertTrue(FacebookManager.getInstance().validateParam(PushType.Video));
        // With the app installed, the facebook units load too. So five results succeed, where
        // AdSDKApiTest.loaded waits for three.
        assertTrue(Host.until(() -> AdSDKApiTest.loadResults() == 5));
        assertTrue(Host.logged("InterstitialAd", "loadAd fb-interstitial-1"));
        assertTrue(Host.logged("RewardedVideoAd", "loadAd fb-video-1"));
    }

    @Test
    public void houseAdsRefetchThreeTimesWhileTheServerIsUnreachableThenThePoolsRetryLoadsThem() throws Exception {
        // No trust manager: every HTTPS call (the ad server) fails its handshake.
        SSLSocketFactory on = HttpsURLConnection.getDefaultSSLSocketFactory();
        // An SSL context built with an empty trust manager array trusts no certificate. The
        // default factory is saved first and restored in finally so that later tests reach the
        // server.
        SSLContext off = SSLContext.getInstance("TLS");
        off.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(off.getSocketFactory());
        List<Boolean> results = new ArrayList<>();
        try {
            AdSDKApi.initAd(activity, 0, "AdInit");
            // Init is expected to report 0 to AdInit because the server config could not be
            // fetched.
            assertTrue(Host.until(() -> Host.logged("UnityPlayer", "UnitySendMessage(AdInit, OnInitResult, 0)")));
            PushPoolManager.LoadConfig("{\"channels\":[{\"name\":\"gmg\",\"units\":[{\"type\":\"ad\",\"unit_id\":\"g\"}]}]}");
            // Each load result is recorded. The first comes back false, and the pool logs a retry
            // in 60 s.
            MobiGameManager.getInstance().doLoadUnits(PushPoolManager.getChannels().get(0).mItems, (r, item) -> results.add(r));
            assertTrue(Host.until(() -> results.size() == 1));
            assertTrue(Host.logged("LoaderPool", "60秒之后尝试重新加载广告:[gmg, AD, g, FAILED]"));
            // The next main-looper task is the house-ad refetch, due about 10 s out. The 9800 ms
            // lower bound allows for time passed since it was posted.
            long wait = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            assertTrue("refetch after " + wait, wait > 9800 && wait <= 10000);
            // Three refetches, each 10 s apart, each add one result, making four with the first.
            for (int i = 2; i <= 4; i++) {
                int fills = i;
                idle(10000);
                assertTrue(Host.until(() -> results.size() == fills));
            }
            // Another 20 s with no new result shows the refetching stops after three tries, and
            // none of the four results succeeded.
            idle(20000);
            Host.settle();
            assertEquals(4, results.size());
            assertFalse(results.contains(true));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(on);
        }
        // The server answers again: the pool's retry, 60 s after the first failure, loads the unit.
        assertTrue(Host.until(() -> results.contains(true)));
        // After the successful retry, isReady reports the unit as loaded.
        assertTrue(MobiGameManager.getInstance().isReady(PushPoolManager.getChannels().get(0).mItems.get(0)));
    }

    @Test
    public void houseAdWhoseLinkNamesAnInstalledAppIsSkippedAndTheStoreOpens() throws Exception {
        // Installing the webgame package makes loading pass over that house ad, so only
        // housegame's portrait image is downloaded.
        AdSDKApiTest.install(activity, "webgame");
        AdSDKApiTest.loaded(activity);
        AdSDKApi.ShowWithCallbackName(1, "Ads");
        assertTrue(new ImageDownloader(activity).isHasFile(AdSDKApiTest.IMAGES + "housegame-portrait.png"));
        assertFalse(new ImageDownloader(activity).isHasFile(AdSDKApiTest.IMAGES + "webgame-portrait.png"));

        Dialog page = ShadowDialog.getLatestDialog();
        ViewGroup content = page.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The link becomes a market URI for com.example.housegame, sent to the store app by
        // package name.
        assertEquals("market://details?id=com.example.housegame", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void aSuccessCancelsOnlyItsOwnUnitsRetry() throws Exception {
        StringBuilder units = new StringBuilder();
        // Builds twenty video units, v0 to v19, as one JSON array.
        for (int i = 0; i < 20; i++) {
            units.append(i > 0 ? "," : "").append("{\"type\":\"video\",\"unit_id\":\"v" + i + "\"}");
        }
        PushPoolManager.LoadConfig("{\"channels\":[{\"name\":\"admob\",\"app_id\":\"app\",\"units\":[" + units + "]}]}");
        List<PushItem> items = PushPoolManager.getChannels().get(0).mItems;
        // Failures in the same millisecond share a reloadMsgId, so a success may cancel others' retries.
        for (PushItem item : items) {
            LoaderPool.addLoadFail(item);
        }
        // Successes are recorded for the even units only: v0, v2 and so on up to v18.
        for (int i = 0; i < 20; i += 2) {
            LoaderPool.addSuccessLoad(items.get(i));
        }
        // 180 s covers each first 60 s retry. Exactly ten retry lines, one per odd unit, show each
        // success removed only its own unit's retry.
        idle(180000);
        assertEquals(10, Host.logs("LoaderPool").stream().filter(l -> l.startsWith("尝试重新加载广告")).count());
    }
}
