/*
 * Bridges a Cordova web page to native sharing and payment. execute reads the action name and its
 * JSON string arguments, then routes to one of three paths: ShareSDK initialisation, one of three
 * OnekeyShare dialog setups, or a WeChat or Alipay payment launch. Each handler answers through
 * the CallbackContext it is given, either at once or later from a click listener or a worker
 * thread. Share and pay handlers wrap their work in a try block, so a missing JSON key or an SDK
 * exception becomes an error callback that carries the raw arguments. ConverUrl serves the Alipay
 * path by turning an H5 pay link into a gateway address.
 */
package cn.torrevik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.mob.MobSDK;
import com.sinosafe.ydzyh5.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorreVik extends CordovaPlugin {
    /**
     * 一键分享，显示分享界面
     */
    private void shareHandle(JSONArray args, final CallbackContext callbackContext) {
        // This is the plain share, and all platforms stay visible. All eight keys are read with
        // getString, which throws when a key is absent, so a page that omits even comment gets an
        // error instead of a dialog.
        try {
            JSONObject params = new JSONObject(args.getString(0));
            OnekeyShare oks = new OnekeyShare();
            oks.disableSSOWhenAuthorize();
            // 标题
            oks.setTitle(params.getString("title"));
            // 标题的网络链接
            oks.setTitleUrl(params.getString("titleUrl"));
            // 分享文本
            oks.setText(params.getString("text"));
            // 图片的网络路径
            oks.setImageUrl(params.getString("imgUrl"));
            // url分享网络链接
            oks.setUrl(params.getString("url"));
            // 对这条分享的评论
            oks.setComment(params.getString("comment"));
            oks.setSite(params.getString("site"));
            oks.setSiteUrl(params.getString("siteUrl"));
            // 启动分享GUI
            oks.show(cordova.getActivity());
            // Success echoes the original args as soon as the dialog is shown. It does not wait
            // for the user to pick a platform or finish sharing.
            callbackContext.success(args);
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error("One key Share is Error:" + ex.getStackTrace() + "[Params is {" + args + "}]");
        }
    }

    /**
     * 携带回调参数，给短信和复制文本按钮添加监听事件
     */
    private void shareCall(JSONArray args, final CallbackContext callbackContext) {
        // Uses the same eight required keys as shareHandle, but hides five platforms and adds two
        // custom buttons. No callback is sent when the dialog opens, only when a custom button is
        // tapped.
        try {
            JSONObject params = new JSONObject(args.getString(0));
            OnekeyShare oks = new OnekeyShare();
            oks.disableSSOWhenAuthorize();
            // 标题
            oks.setTitle(params.getString("title"));
            // 标题的网络链接
            oks.setTitleUrl(params.getString("titleUrl"));
            // 分享文本
            oks.setText(params.getString("text"));
            // 图片的网络路径
            oks.setImageUrl(params.getString("imgUrl"));
            // url分享网络链接
            oks.setUrl(params.getString("url"));
            // 对这条分享的评论
            oks.setComment(params.getString("comment"));
            oks.setSite(params.getString("site"));
            oks.setSiteUrl(params.getString("siteUrl"));
            oks.addHiddenPlatform(QQ.NAME);
            oks.addHiddenPlatform(QZone.NAME);
            oks.addHiddenPlatform(WechatMoments.NAME);
            oks.addHiddenPlatform(WechatFavorite.NAME);
            // The stock SMS platform is hidden, so the custom 短信 button below is the only SMS
            // entry, and tapping it reports to the page instead of sending.
            oks.addHiddenPlatform(ShortMessage.NAME);

            Bitmap logo = BitmapFactory.decodeResource(cordova.getActivity().getResources(), R.drawable.share_call_message);
            String label = "短信";
            //设置短信自定义按钮
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    // The listener switches to the UI thread before answering. It sends a fastjson
                    // string such as {"shareType":"msg"}, so the page can tell which button was
                    // pressed.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("shareType", "msg");
                            callbackContext.success(JSON.toJSONString(params));
                        }
                    });
                }
            };
            oks.setCustomerLogo(logo, label, listener);

            Bitmap logoc = BitmapFactory.decodeResource(cordova.getActivity().getResources(), R.drawable.share_call_copy);
            String labelc = "复制文本";
            //设置复制文本自定义按钮
            View.OnClickListener listenerc = new View.OnClickListener() {
                public void onClick(View v) {
                    // Follows the same pattern as the SMS button but reports {"shareType":"copy"}.
                    // Nothing here touches the clipboard; copying is left to the page.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("shareType", "copy");
                            callbackContext.success(JSON.toJSONString(params));
                        }
                    });
                }
            };
            oks.setCustomerLogo(logoc, labelc, listenerc);
            oks.show(cordova.getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error("One key Share is Error:" + ex.getStackTrace() + "[Params is {" + args + "}]");
        }
    }

    /**
     * 分享专属名片
     */
    private void shareSingName(JSONArray args, final CallbackContext callbackContext) {
        // Business-card share: uses the same eight required keys, and hides QQ, QZone, WeChat
        // Moments and WeChat Favorite while SMS stays available. Unlike shareHandle, it sends no
        // success callback, only an error if setup throws.
        try {
            JSONObject params = new JSONObject(args.getString(0));
            OnekeyShare oks = new OnekeyShare();
            oks.disableSSOWhenAuthorize();
            // 标题
            oks.setTitle(params.getString("title"));
            // 标题的网络链接
            oks.setTitleUrl(params.getString("titleUrl"));
            // 分享文本
            oks.setText(params.getString("text"));
            // 图片的网络路径
            oks.setImageUrl(params.getString("imgUrl"));
            // url分享网络链接
            oks.setUrl(params.getString("url"));
            // 对这条分享的评论
            oks.setComment(params.getString("comment"));
            oks.setSite(params.getString("site"));
            oks.setSiteUrl(params.getString("siteUrl"));
            oks.addHiddenPlatform(QQ.NAME);
            oks.addHiddenPlatform(QZone.NAME);
            oks.addHiddenPlatform(WechatMoments.NAME);
            oks.addHiddenPlatform(WechatFavorite.NAME);
            oks.show(cordova.getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error("One key Share is Error:" + ex.getStackTrace() + "[Params is {" + args + "}]");
        }
    }

    //微信调用充值
    private static final String PAY_TYPE_WX = "WX_PAY";
    //支付宝充值
    private static final String PAY_TYPE_ALI = "ALI_PAY";

    /**
     * 按action分发到初始化、分享和支付
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning true tells Cordova the action was recognised, and false makes Cordova report
        // it as invalid.
        if (action.equals("initShareSDK")) {
            // 初始化SDK
            this.initShareSDK(callbackContext);
            return true;
        }else if (action.equals("shareHandle")) {
            // This parse sits outside any try, so a non-JSON args[0] throws JSONException out of
            // execute. When type is absent, optString gives an empty string, which falls through
            // to shareHandle; {"type":"shareSingName",...} goes to shareSingName.
            String shareType = new JSONObject(args.getString(0)).optString("type");
            if("shareCall".equals(shareType)){
                this.shareCall(args, callbackContext);
            } else if ("shareSingName".equals(shareType)) {
                //分享专属名片
                this.shareSingName(args, callbackContext);
            } else {
                this.shareHandle(args, callbackContext);
            }
            return true;
        }else if (action.equals("appPayHandle")) {
            // For payments, args[0] is the plain type string and args[1] is the JSON params
            // string. For example, ["ALI_PAY","{\"url\":...}"] runs alipaypay, and any other type
            // still returns true with no handler run.
            String payType = args.getString(0);
            if (PAY_TYPE_WX.equals(payType)) { //微信支付
                this.wxpay(args, callbackContext);
            } else if (PAY_TYPE_ALI.equals(payType)) { //支付宝
                this.alipaypay(args, callbackContext);
            }
            return true;
        } else {
            return false;
        }
    }

    protected static final String LOG_TAG = "TorreVik";

    /**
     * Constructor.
     */
    public TorreVik() {
    }

    /**
     * 初始化ShareSDK
     */
    private void initShareSDK(CallbackContext callbackContext) {
        // MobSDK is initialised only here, with the current activity. Any exception becomes a
        // fixed message without details.
        try {
            MobSDK.init(cordova.getActivity(), "YOUR_MOB_APP_KEY");
            callbackContext.success();
        } catch(Exception e) {
            callbackContext.error("Init Share SDK Error");
        }
    }


    //微信支付
    private void wxpay(JSONArray args, final CallbackContext callbackContext) {
        try {
            // Every field, including extData, is read from args[1] with getString, so all eight
            // keys must be present or the catch reports an error.
            JSONObject params = new JSONObject(args.getString(1));
            PayReq req = new PayReq();
            req.appId = params.getString("appid");
            req.partnerId = params.getString("partnerid");
            req.prepayId = params.getString("prepayid");
            req.nonceStr = params.getString("noncestr");
            req.timeStamp = params.getString("timestamp");
            req.packageValue = params.getString("package");
            req.sign = params.getString("sign");
            req.extData = params.getString("extData");
            IWXAPI wxApi = WXAPIFactory.createWXAPI(cordova.getActivity(),params.getString("appid"),true);
            //将该app注册到微信
            wxApi.registerApp(params.getString("appid"));
            // The checks run in order: first whether WeChat is installed, then whether its pay API
            // is supported. Each failure shows a short Toast and sends the same text as the error.
            if (!wxApi.isWXAppInstalled()){
                //提醒用户没有安装微信客户端
                Toast.makeText(cordova.getActivity(),"没有安装微信", Toast.LENGTH_SHORT).show();
                callbackContext.error("没有安装微信");
            }else if(!wxApi.isWXAppSupportAPI()) {
                //提醒用户微信客户端支付功能不支持
                Toast.makeText(cordova.getActivity(),"当前版本不支持支付功能", Toast.LENGTH_SHORT).show();
                callbackContext.error("当前版本不支持支付功能");
            }else{
                // sendReq only reports whether the request was handed to WeChat. Success here
                // means the pay screen was launched, not that payment finished.
                if(wxApi.sendReq(req)){
                    //支付请求发送成功
                    callbackContext.success(args);
                } else {
                    callbackContext.error("微信支付调用失败");
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error("weixin is Error:" + ex.getStackTrace() + "[Params is {" + args + "}]");
        }
    }

    //支付宝充值
    private void alipaypay(JSONArray args, final CallbackContext callbackContext) {
        try {
            // Only the url key of args[1] is used. fetchOrderInfoFromH5PayUrl runs on the calling
            // thread, and an empty result is treated as a parse failure.
            String url = new JSONObject(args.getString(1)).getString("url");
            url = this.ConverUrl(url);
            final PayTask task = new PayTask(cordova.getActivity());
            final String orderInfo = task.fetchOrderInfoFromH5PayUrl(url);
            if (!TextUtils.isEmpty(orderInfo)) {
                Log.d(LOG_TAG, "支付宝解析链接:" + url);
                // h5Pay is a blocking call, so it runs on its own thread. task and orderInfo are
                // final so the Runnable can capture them.
                Thread payThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final H5PayResultModel result = task.h5Pay(orderInfo, true);
                        // A non-empty return URL counts as completion and is posted to the UI
                        // thread under the key payType. The empty case calls error directly from
                        // the worker thread.
                        if (!TextUtils.isEmpty(result.getReturnUrl())) {
                            // 把返回地址回调给js
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("payType", result.getReturnUrl());
                                    callbackContext.success(JSON.toJSONString(params));
                                }
                            });
                        } else {
                            callbackContext.error("支付宝支付未完成");
                        }
                    }
                });
                payThread.start();
            } else {
                Log.d(LOG_TAG, "支付宝解析链接失败");
                callbackContext.error("支付宝解析链接失败");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error("支付宝支付异常:" + ex.getStackTrace() + "[Params is {" + args + "}]");
        }
    }

    /**
     * 请求支付宝Url转化成支付地址
     */
    public String ConverUrl(String url) {
        // Keeps only the text after the first '?' and before any second one. A URL without '?'
        // makes parts[1] throw ArrayIndexOutOfBoundsException, which the catch in alipaypay turns
        // into an error.
        String[] parts = url.split("\\?");
        String data = parts[1];
        // Only <, > and / are percent-encoded, so a=<b>/c becomes a=%3Cb%3E%2Fc, and other
        // characters pass through unchanged.
        if (data.contains("<")) {
            data = data.replace("<", "%3C");
        }
        if (data.contains(">")) {
            data = data.replace(">", "%3E");
        }
        if (data.contains("/")) {
            data = data.replace("/", "%2F");
        }
        // The input's host and path are discarded, and the query is always reattached to the fixed
        // Alipay gateway.
        String urls = "https://wappaygw.alipay.com/service/rest.htm?" + data;
        // If the query began with an empty pair, the stray & is dropped:
        // ?&_input_charset=utf-8&a=1 becomes ?_input_charset=utf-8&a=1. A leading & before any
        // other key is left as is.
        if (urls.contains("?&_input_charset")) {
            urls = urls.replace("?&_input_charset", "?_input_charset");
        }
        return urls;
    }
}
