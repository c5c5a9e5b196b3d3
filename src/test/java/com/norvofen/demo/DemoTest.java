/*
 * Drives the demo's MainActivity and LogoActivity under Robolectric, pressing the demo's buttons
 * or calling the Norvofen singleton directly, and checks the outcome only through what was logged
 * or shown. The demo's listener logs each SDK answer as a JSON line under tag
 * Norvofen_MainActivity, which answer() and answers() read back; SDK and AppEventsLogger lines are
 * matched by substring through Host.logged. Work done on background threads or posted to the main
 * looper is awaited with Host.until, which advances the looper's clock and polls. A few tests
 * change static state shared by later tests, namely the server name and PropertyUtil's config, and
 * restore it in a finally block.
 */
package com.norvofen.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.helpshift.R;
import com.norvofen.union.Norvofen;
import com.norvofen.union.platform.IabBroadcastReceiver;
import com.norvofen.union.platform.IabHelper;
import com.norvofen.union.platform.NorvofenGoogle;
import com.norvofen.union.util.PropertyUtil;

import host.AppRunner;
import host.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The SDK demo's features, through its own buttons, and the SDK rules they rest on. */
@RunWith(AppRunner.class)
public class DemoTest {
    private MainActivity demo;

    @Before
    public void startDemo() throws Exception {
        Host.server();
        // Cleared before the activity is built, so every later lookup sees only this test's lines;
        // the init and login answers logged while building are kept, and loggedIn waits for them.
        ShadowLog.clear();
        demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        // init answers 100 and the config logs in: each test starts after both, so no answer of
        // an earlier test's threads reaches a later one
        loggedIn();
    }

    /** The latest answer with this code that the demo's listener logged, or null. */
    private static JSONObject answer(int code) {
        // Every line is scanned and a later match replaces an earlier one, so with repeated
        // answers of one code the latest wins; lines that are not JSON, or have no int code, throw
        // and are skipped.
        JSONObject found = null;
        for (String line : Host.logs("Norvofen_MainActivity")) {
            try {
                JSONObject json = new JSONObject(line);
                if (json.getInt("code") == code) {
                    found = json;
                }
            } catch (Exception e) {
                // not an answer
            }
        }
        return found;
    }

    /**
     * Counts every line under the tag, JSON or not, so it only serves to compare a count before
     * and after an action.
     */
    private static int answers() {
        return Host.logs("Norvofen_MainActivity").size();
    }

    private void click(int id) {
        demo.findViewById(id).performClick();
    }

    private void loggedIn() throws Exception {
        // Fails the test if no login answer turns up within Host.until's rounds.
        assertTrue(Host.until(() -> answer(Norvofen.LOGIN_SUCCESS) != null));
    }

    @Test
    public void logoShowsFromConfigThenOpensTheDemo() throws Exception {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ViewGroup content = logo.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        // 0xFFFFFFFF is opaque white; as a signed int it is -1, the logoBgcolor value
        // configIsReadAsTheDemoParsesIt expects.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) layout.getBackground()).getColor());
        assertTrue(layout.getChildAt(0) instanceof ImageView);
        assertFalse(logo.isFinishing());

        // Host.until advances the main looper's clock each round, so a start of the next activity
        // delayed on that looper happens without real waiting.
        assertTrue(Host.until(() -> shadowOf(logo).peekNextStartedActivity() != null));
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logo.isFinishing());
    }

    @Test
    public void initAnswers100AndLogsInAsConfigured() throws Exception {
        assertEquals("Domination", ((TextView) demo.findViewById(R.id.sdk_title)).getText().toString());
        assertNotNull(answer(Norvofen.INIT_SUCCESS));
        assertNotNull(answer(Norvofen.LOGIN_SUCCESS));
        // the store's purchases-updated broadcast queries the inventory again
        int queries = Host.logs("IabHelper").size();
        demo.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        assertTrue(Host.until(() -> Host.logs("IabHelper").size() > queries));
    }

    @Test
    public void loginGivesTheServersAccount() throws Exception {
        JSONObject first = answer(Norvofen.LOGIN_SUCCESS);
        // Clearing drops the first login answer, so loggedIn then waits for the one this click
        // produces; the earlier uid was kept to show the same account comes back.
        ShadowLog.clear();
        click(R.id.btn_login);
        loggedIn();
        JSONObject content = answer(Norvofen.LOGIN_SUCCESS).getJSONObject("data").getJSONObject("content");
        assertEquals(first.getJSONObject("data").getJSONObject("content").getString("uid"), content.getString("uid"));
        assertEquals(3, content.getInt("user_type"));
        assertTrue(ShadowToast.showedToast("用户ID：" + content.getString("uid")));
        assertTrue(ShadowToast.showedToast("未知用户"));
        // the account server is reached over TLS, and the SDK's log keeps no Facebook token
        assertTrue(Host.logged("Norvofen", "登录请求 ->> https://netuser.example/user/platlogin?"));
        // The string is the URL-encoded form of a JSON token field whose value is three asterisks.
        assertTrue(Host.logged("Norvofen", "%22token%22%3A%22***%22"));
    }

    @Test
    public void loginBeforeThePlatformIsReadyFails() throws Exception {
        List<String> answers = new ArrayList<>();
        // A second init with a collecting listener, followed at once by login: the code 111 answer
        // must already be in the list without waiting, while the code 100 answer of this init
        // arrives later.
        Norvofen.getInstance().init(demo, answers::add, true, true);
        Norvofen.getInstance().login();
        assertTrue(answers.toString().contains("{\"code\":111,\"info\":\"未初始化\""));
        assertTrue(Host.until(() -> answers.toString().contains("{\"code\":100")));
    }

    @Test
    public void commonRoleInfoIsKeptForTheOrder() throws Exception {
        String uid = answer(Norvofen.LOGIN_SUCCESS).getJSONObject("data").getJSONObject("content").getString("uid");
        // The common role info button must set the uid that the order logs, even though this order
        // goes unpaid; PAY_FAIL marks that the order step has run.
        click(R.id.btn_setcommon);
        Map<String, String> pay = new HashMap<>();
        // Product 25 is on the server's list, unlike 99 in
        // payOfAProductNotOnTheServerOnlyTellsTheGame, so an order is made.
        pay.put("ProductId", "25");
        pay.put("MoneyAmount", "100");
        Norvofen.getInstance().pay(pay);
        assertTrue(Host.until(() -> answer(Norvofen.PAY_FAIL) != null));
        assertTrue(Host.logged("Norvofen", "ltUserId: " + uid));
    }

    @Test
    public void switchAccountAnswersNothingOnThisPlatform() throws Exception {
        int before = answers();
        click(R.id.btn_switch_account);
        // settle runs 10 rounds of 100 ms looper time plus a 50 ms sleep, so a late answer would
        // still be counted.
        Host.settle();
        assertEquals(before, answers());
    }

    @Test
    public void quitAsksBeforeExitingAndSoDoesBack() throws Exception {
        click(R.id.btn_quit);
        assertNotNull(answer(Norvofen.QUIT));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出？", shadowOf(dialog).getTitle().toString());
        // Host.exits turns the exit request into a SecurityException, so the positive button's
        // exit is detected while the test goes on.
        assertTrue(Host.exits(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));

        // Back must open a new dialog rather than reuse the first; idle runs anything the negative
        // click posted before isShowing is checked.
        demo.onBackPressed();
        AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(back != dialog && back.isShowing());
        back.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(back.isShowing());

        // the game may quit from its own thread
        Thread quit = new Thread(() -> Norvofen.getInstance().quit());
        quit.start();
        quit.join();
        // idle after join runs whatever quit posted to the main looper, so the third dialog is
        // looked up only after that.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog fromThread = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fromThread != back && fromThread.isShowing());
    }

    @Test
    public void logoutAnswersItsCode() throws Exception {
        click(R.id.btn_logout);
        Host.settle();
        assertEquals("注销成功", answer(Norvofen.LOGOUT_SUCCESS).getString("info"));
        assertTrue(ShadowToast.showedToast("注销成功"));
    }

    @Test
    public void toolbarButtonsDoNothingOnThisPlatform() throws Exception {
        int before = answers();
        click(R.id.btn_show_toolbar);
        click(R.id.btn_hide_toolbar);
        assertEquals(before, answers());
    }

    @Test
    public void payFailsUnpaidAndSucceedsWhenTheStorePays() throws Exception {
        click(R.id.btn_pay);
        // The first order goes unpaid, yet its PAY_FAIL answer still carries the product's value,
        // and an order id line was logged.
        assertTrue(Host.until(() -> answer(Norvofen.PAY_FAIL) != null));
        assertEquals("元宝100", answer(Norvofen.PAY_FAIL).getJSONObject("data").getString("value"));
        assertTrue(Host.logged("Norvofen", "orderId: "));

        // Lets the store pay the following purchase, so the second click gets the billing server's
        // status 1 reply and a purchase reaches AppEventsLogger.
        IabHelper.approveNextPurchase();
        click(R.id.btn_pay);
        assertTrue(Host.until(() -> answer(Norvofen.PAY_SUCCESS) != null));
        assertTrue(Host.logged("Norvofen", "星云计费服务器返回信息 ->> {\"status\":1"));
        assertTrue(Host.logged("AppEventsLogger", "logPurchase(10.0, USD"));
    }

    @Test
    public void payFailsWhenTheOrderCannotBeMade() throws Exception {
        // Pointing the SDK at a local port the test expects to be closed makes order creation
        // fail; the server name is static, so finally puts it back for the tests after.
        NorvofenGoogle.UpdateServerName("127.0.0.1:9");
        try {
            click(R.id.btn_pay);
            assertTrue(Host.until(() -> answer(Norvofen.PAY_FAIL) != null));
            assertEquals("订单创建失败", answer(Norvofen.PAY_FAIL).getString("info"));
        } finally {
            NorvofenGoogle.UpdateServerName("netuser.example");
        }
    }

    @Test
    public void payOfAProductNotOnTheServerOnlyTellsTheGame() throws Exception {
        Map<String, String> pay = new HashMap<>();
        pay.put("ProductId", "99");
        pay.put("MoneyAmount", "100");
        Norvofen.getInstance().pay(pay);
        // An unknown product gives no answer at all, so the wait is on the SDK's log line, and
        // only then is the absence of PAY_FAIL checked.
        assertTrue(Host.until(() -> Host.logged("Norvofen", "服务器商品列表中不含有: id_99")));
        assertEquals(null, answer(Norvofen.PAY_FAIL));
    }

    @Test
    public void shareAnswersSuccess() throws Exception {
        click(R.id.btn_share);
        // The data type is what tells a share's success from an invite's, since both use
        // EXTENSION_SUCCESS.
        assertTrue(Host.until(() -> answer(Norvofen.EXTENSION_SUCCESS) != null));
        assertEquals("SHARE", answer(Norvofen.EXTENSION_SUCCESS).getJSONObject("data").getString("type"));
    }

    @Test
    public void inviteAnswersSuccess() throws Exception {
        click(R.id.btn_invites);
        assertTrue(Host.until(() -> answer(Norvofen.EXTENSION_SUCCESS) != null));
        assertEquals("INVITE", answer(Norvofen.EXTENSION_SUCCESS).getJSONObject("data").getString("type"));
    }

    @Test
    public void bindingShowsTheServersMessage() throws Exception {
        click(R.id.btn_binding);
        assertTrue(Host.until(() -> ShadowToast.showedToast("绑定成功")));
    }

    @Test
    public void openSettingWithoutPayloadIsHandled() throws Exception {
        click(R.id.btn_setting);
        // Passes as long as the click with no payload logs the call with a null json and nothing
        // throws.
        assertTrue(Host.logged("Norvofen", "extension()-> action:OPEN_SETTING, json:null"));
    }

    @Test
    public void configIsReadAsTheDemoParsesIt() throws Exception {
        click(R.id.btn_config);
        assertTrue(ShadowToast.showedToast("获取配置成功，请查看Log"));
        // The drawable id is logged as an int, so the resource constant builds the expected text.
        assertTrue(Host.logged("Norvofen_MainActivity", "logoImgid=" + R.drawable.norvofen_logo));
        assertTrue(Host.logged("Norvofen_MainActivity", "logoBgcolor=-1"));
        assertTrue(Host.logged("Norvofen_MainActivity", "logoShowtime=2000"));
        assertTrue(Host.logged("Norvofen_MainActivity", "appId=5"));
        assertTrue(Host.logged("Norvofen_MainActivity", "channelId=1"));

        // without logo colour and time the defaults are read
        Field field = PropertyUtil.class.getDeclaredField("mConfig");
        field.setAccessible(true);
        Properties config = (Properties) field.get(null);
        Object color = config.remove("platform_logo_bgcolor");
        Object time = config.remove("platform_logo_showtime");
        try {
            click(R.id.btn_config);
        } finally {
            config.put("platform_logo_bgcolor", color);
            config.put("platform_logo_showtime", time);
        }
        // -16777216 is 0xFF000000, opaque black, and a missing show time is read as 0.
        assertTrue(Host.logged("Norvofen_MainActivity", "logoBgcolor=-16777216"));
        assertTrue(Host.logged("Norvofen_MainActivity", "logoShowtime=0"));
    }

    @Test
    public void eventsReachTheAppEventsLogger() throws Exception {
        Norvofen sdk = Norvofen.getInstance();
        // Each EVENT payload names the event and an optional param object; the checks below show
        // keys renamed to fb_ names, moneyFen 250 logged as 2.5 (divided by 100) in the given
        // currency, and success "true" logged as 1.
        sdk.extension("EVENT", "{\"event\":\"fb_mobile_level_achieved\",\"param\":{\"level\":\"7\"}}");
        sdk.extension("EVENT", "{\"event\":\"fb_mobile_complete_registration\",\"param\":{\"registrationMethod\":\"mail\"}}");
        sdk.extension("EVENT", "{\"event\":\"fb_mobile_tutorial_completion\",\"param\":{\"contentData\":\"t1\",\"contentId\":\"9\",\"success\":\"true\"}}");
        sdk.extension("EVENT", "{\"event\":\"fb_mobile_purchase\",\"param\":{\"moneyFen\":\"250\",\"currencyCode\":\"EUR\",\"paramJson\":{\"item\":\"gem\"}}}");
        sdk.extension("EVENT", "{\"event\":\"open_shop\"}");
        assertTrue(Host.logged("AppEventsLogger", "logEvent(fb_mobile_level_achieved, {fb_level=7})"));
        assertTrue(Host.logged("AppEventsLogger", "logEvent(fb_mobile_complete_registration, {fb_registration_method=mail})"));
        assertTrue(Host.logged("AppEventsLogger", "logEvent(fb_mobile_tutorial_completion, {fb_content=t1, fb_content_id=9, fb_success=1})"));
        assertTrue(Host.logged("AppEventsLogger", "logPurchase(2.5, EUR, {item=gem})"));
        // An event without param is logged with empty braces.
        assertTrue(Host.logged("AppEventsLogger", "logEvent(open_shop, {})"));
    }
}
