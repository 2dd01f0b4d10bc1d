// Stand-in for Mob's ShareSDK: the WechatFavorite platform's name.
package cn.sharesdk.wechat.favorite;

public class WechatFavorite {
    public static final String NAME = "WechatFavorite";
}
