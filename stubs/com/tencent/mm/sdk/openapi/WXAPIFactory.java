// Stand-in for WeChat's old SDK (no registry serves it): WeChat Pay is a payment service, so this only finds
// WeChat's app through the PackageManager and hands it the request; it never reports a payment as made.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    // WeChat's app
    public static final String WX_PACKAGE = "com.tencent.mm";
    // the lowest version code of WeChat's app that can pay
    public static final long MIN_PAY_VERSION_CODE = 1000;

    /**
     * checkSignature is ignored here, unlike WeChat's SDK, which checks the signature of WeChat's
     * app.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String appId) {
                registered = appId;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return wxApp() != null;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                PackageInfo app = wxApp();
                return app != null && app.getLongVersionCode() >= MIN_PAY_VERSION_CODE;
            }

            /**
             * Starts WeChat's app with the request, when it is there, registered and whole.
             */
            @Override
            public boolean sendReq(PayReq req) {
                if (!isWXAppInstalled() || !TextUtils.equals(registered, req.appId)) {
                    return false;
                }
                String[][] fields = {{"appId", req.appId}, {"partnerId", req.partnerId}, {"prepayId", req.prepayId},
                        {"nonceStr", req.nonceStr}, {"timeStamp", req.timeStamp}, {"packageValue", req.packageValue}, {"sign", req.sign}};
                Intent intent = new Intent().setPackage(WX_PACKAGE).putExtra("extData", req.extData);
                for (String[] field : fields) {
                    if (TextUtils.isEmpty(field[1])) {
                        return false;
                    }
                    intent.putExtra(field[0], field[1]);
                }
                context.startActivity(intent);
                return true;
            }

            private PackageInfo wxApp() {
                try {
                    return context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }
        };
    }
}
