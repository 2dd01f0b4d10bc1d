/*
 * Drives the Cordova plugin registered as "TorreVik" through its execute method, inside a
 * Robolectric-built Cordova activity, and records every PluginResult it sends in a list. Each test
 * feeds raw JSON arguments, then checks three things: the answers, the share dialog Robolectric
 * captures, and the activity started for WeChat. WeChat's presence and version come from packages
 * installed in the shadow PackageManager. Alipay's outcome comes from PayTask's static return URL,
 * which tearDown clears after each test.
 */
package cn.torrevik;

import static com.tencent.mm.sdk.openapi.WXAPIFactory.MIN_PAY_VERSION_CODE;
import static com.tencent.mm.sdk.openapi.WXAPIFactory.WX_PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs TorreVik inside Cordova's own activity, which creates the plugin from res/xml/config.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class TorreVikTest {
    /**
     * SHARE and WX leave their object unclosed so each test can append extra keys or a missing-key
     * variant and then the closing brace itself.
     */
    private static final String SHARE = "{'title':'T','titleUrl':'u','text':'x','imgUrl':'i','url':'u','comment':'c','site':'s','siteUrl':'su'";
    private static final String WX = "{'appid':'wx1','partnerid':'p','prepayid':'pre1','noncestr':'n','timestamp':'1','package':'Sign=WXPay'";
    /**
     * The query starts with "&" and req_data holds characters that must be URL-encoded;
     * converUrlMakesGatewayUrl checks both against the expected gateway URL.
     */
    private static final String ALI = "https://mapi.example/gateway.do?&_input_charset=utf-8&req_data=<a>1/2</a>";

    private CordovaActivity activity;
    private CordovaPlugin plugin;
    private CallbackContext callback;
    private final List<PluginResult> results = new ArrayList<PluginResult>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its web view and plugin
        // manager exist before the plugin is looked up.
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        activity.loadUrl("file:///android_asset/www/index.html");
        SystemWebView view = activity.findViewById(100);
        plugin = view.getCordovaWebView().getPluginManager().getPlugin("TorreVik");
        // Overriding sendPluginResult keeps answers in the list instead of sending them to the web
        // view, so tests can count and inspect them.
        callback = new CallbackContext("TorreVik1", view.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
    }

    @After
    public void tearDown() {
        // The paid return URL is static in PayTask, so without this reset a paid answer set by one
        // test would make later Alipay calls succeed.
        PayTask.setPaidReturnUrl("");
    }

    // the raw JSON args, as Cordova's PluginManager hands them on
    private boolean exec(String action, String args) throws Exception {
        // Wrapping in brackets makes a JSON array; for example "'WX_PAY',{...}" becomes
        // "['WX_PAY',{...}]", which org.json reads despite the single quotes.
        return plugin.execute(action, "[" + args + "]", callback);
    }

    private PluginResult result() {
        // Requiring exactly one answer also catches duplicate answers; removing it lets the next
        // result() call check a fresh answer.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    // waits for the pay thread's answer, running what it posts to the main thread
    private void awaitResult() throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds. Idling the main looper runs tasks
        // posted to it, and the loop stops as soon as an answer arrives.
        for (int i = 0; i < 250 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertError(String start) {
        PluginResult result = result();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage(), result.getStrMessage().startsWith(start));
    }

    private String panel() {
        return Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    private void installWeChat(long versionCode) {
        PackageInfo wx = new PackageInfo();
        wx.packageName = WX_PACKAGE;
        // The WeChat check compares this long version code with MIN_PAY_VERSION_CODE, so tests set
        // it at or just below that bound.
        wx.setLongVersionCode(versionCode);
        shadowOf(activity.getPackageManager()).installPackage(wx);
    }

    @Test
    public void initShareSDKAnswersOkAndUnknownActionsFalse() throws Exception {
        assertTrue(exec("initShareSDK", ""));
        assertEquals(PluginResult.Status.OK.ordinal(), result().getStatus());
        // An unknown action returns false and, as the next line checks, sends no answer.
        assertFalse(exec("noSuchAction", ""));
        assertTrue(results.isEmpty());
    }

    @Test
    public void shareHandleShowsEveryPlatformAndAnswersArgs() throws Exception {
        assertTrue(exec("shareHandle", SHARE + "}"));
        assertEquals("[QQ, QZone, WechatMoments, WechatFavorite, ShortMessage]", panel());
        // The OK answer is the argument array itself, compared after org.json normalizes quotes.
        assertEquals(new JSONArray("[" + SHARE + "}]").toString(), result().getMessage());
    }

    @Test
    public void shareCallButtonsAnswerTheirType() throws Exception {
        exec("shareHandle", SHARE + ",'type':'shareCall'}");
        // A shareCall share hides every platform and lists only the two custom buttons; each
        // carries a bitmap logo as its left drawable.
        assertEquals("[短信, 复制文本]", panel());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView sms = (TextView) dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
        assertNotNull(((BitmapDrawable) sms.getCompoundDrawables()[0]).getBitmap());
        // Nothing is answered until a button is clicked.
        assertTrue(results.isEmpty());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("{\"shareType\":\"msg\"}", result().getStrMessage());
        exec("shareHandle", SHARE + ",'type':'shareCall'}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("{\"shareType\":\"copy\"}", result().getStrMessage());
    }

    @Test
    public void shareSingNameListsShortMessageOnly() throws Exception {
        exec("shareHandle", SHARE + ",'type':'shareSingName'}");
        assertEquals("[ShortMessage]", panel());
        assertTrue(results.isEmpty());
    }

    @Test
    public void shareWithMissingKeyAnswersError() throws Exception {
        // The same content without siteUrl fails with an error answer.
        exec("shareHandle", "{'title':'T','titleUrl':'u','text':'x','imgUrl':'i','url':'u','comment':'c','site':'s'}");
        assertError("One key Share is Error:");
    }

    @Test
    public void wxPayHandsRequestToWeChat() throws Exception {
        installWeChat(MIN_PAY_VERSION_CODE);
        assertTrue(exec("appPayHandle", "'WX_PAY'," + WX + ",'sign':'s','extData':''}"));
        assertEquals(PluginResult.Status.OK.ordinal(), result().getStatus());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WX_PACKAGE, intent.getPackage());
        assertEquals("pre1", intent.getStringExtra("prepayId"));
    }

    @Test
    public void wxPayBranches() throws Exception {
        // No WeChat package is installed yet, so the plugin both shows a toast and answers an
        // error with the same text.
        exec("appPayHandle", "'WX_PAY'," + WX + ",'sign':'s','extData':''}");
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        assertError("没有安装微信");
        installWeChat(MIN_PAY_VERSION_CODE - 1);
        exec("appPayHandle", "'WX_PAY'," + WX + ",'sign':'s','extData':''}");
        assertEquals("当前版本不支持支付功能", ShadowToast.getTextOfLatestToast());
        assertError("当前版本不支持支付功能");
        installWeChat(MIN_PAY_VERSION_CODE);
        // An empty sign makes sendReq return false before starting any activity, giving the
        // failure answer.
        exec("appPayHandle", "'WX_PAY'," + WX + ",'sign':'','extData':''}");
        assertError("微信支付调用失败");
        // Omitting extData gives an error starting "weixin is Error:".
        exec("appPayHandle", "'WX_PAY'," + WX + ",'sign':'s'}");
        assertError("weixin is Error:");
        // None of the four calls above started WeChat's activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aliPayAnswersReturnUrlOncePaid() throws Exception {
        PayTask.setPaidReturnUrl("https://shop.example/paid");
        // The answer comes from a pay thread, hence awaitResult before reading it.
        assertTrue(exec("appPayHandle", "'ALI_PAY',{'url':'" + ALI + "'}"));
        awaitResult();
        assertEquals("{\"payType\":\"https://shop.example/paid\"}", result().getStrMessage());
    }

    @Test
    public void aliPayUnpaidAndBadUrlAnswerErrors() throws Exception {
        exec("appPayHandle", "'ALI_PAY',{'url':'" + ALI + "'}");
        awaitResult();
        assertError("支付宝支付未完成");
        // A URL without a query fails at once, so no waiting is needed before assertError.
        exec("appPayHandle", "'ALI_PAY',{'url':'https://mapi.example/gateway.do'}");
        assertError("支付宝支付异常:");
    }

    @Test
    public void converUrlMakesGatewayUrl() {
        // The part before the query is replaced by the H5 gateway, the leading "&" is dropped, and
        // req_data's value is encoded: <a>1/2</a> becomes %3Ca%3E1%2F2%3C%2Fa%3E.
        assertEquals("https://wappaygw.alipay.com/service/rest.htm?_input_charset=utf-8&req_data=%3Ca%3E1%2F2%3C%2Fa%3E",
                new TorreVik().ConverUrl(ALI));
    }
}
