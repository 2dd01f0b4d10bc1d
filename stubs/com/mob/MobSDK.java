// Stand-in for Mob's ShareSDK (no registry serves it): MobSDK keeps the context and app key it is started with.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;
    private static String appKey;

    public static void init(Context context, String appKey) {
        MobSDK.context = context;
        MobSDK.appKey = appKey;
    }
}
