// Stand-in for Alipay's SDK (no registry serves one with h5Pay(String, boolean)): Alipay is a payment service,
// so h5Pay answers unpaid unless a test's own call has set the return URL of a paid answer.
package com.alipay.sdk.app;

import android.app.Activity;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
    // Alipay's H5 gateway; what follows it is the order info
    private static final String GATEWAY = "https://wappaygw.alipay.com/service/rest.htm?";
    private static String paidReturnUrl = "";

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the next answers are paid, with this return URL ("" for unpaid).
     */
    public static void setPaidReturnUrl(String returnUrl) {
        paidReturnUrl = returnUrl;
    }

    public String fetchOrderInfoFromH5PayUrl(String url) {
        return url.startsWith(GATEWAY) ? url.substring(GATEWAY.length()) : "";
    }

    public H5PayResultModel h5Pay(String orderInfo, boolean showLoading) {
        // Ignores both arguments; Alipay's h5Pay runs the payment page.
        return new H5PayResultModel(paidReturnUrl);
    }
}
