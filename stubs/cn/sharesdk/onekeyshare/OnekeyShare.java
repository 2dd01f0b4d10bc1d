// Stand-in for Mob's ShareSDK (no registry serves it): OnekeyShare keeps the share content and shows the share panel.
// Picking a platform stands in for that network's own app and servers: nothing is sent, the panel closes.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnekeyShare {
    // the platforms the panel offers, in order
    private static final String[] PLATFORMS = {QQ.NAME, QZone.NAME, WechatMoments.NAME, WechatFavorite.NAME, ShortMessage.NAME};

    private final Map<String, String> content = new HashMap<String, String>();
    private final Set<String> hidden = new HashSet<String>();
    private final List<String> labels = new ArrayList<String>();
    private final List<Bitmap> logos = new ArrayList<Bitmap>();
    private final List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

    public void setTitle(String title) { content.put("title", title); }

    public void setTitleUrl(String titleUrl) { content.put("titleUrl", titleUrl); }

    public void setText(String text) { content.put("text", text); }

    public void setImageUrl(String imageUrl) { content.put("imageUrl", imageUrl); }

    public void setUrl(String url) { content.put("url", url); }

    public void setComment(String comment) { content.put("comment", comment); }

    public void setSite(String site) { content.put("site", site); }

    public void setSiteUrl(String siteUrl) { content.put("siteUrl", siteUrl); }

    // no platform signs in through this stand-in, so there is no SSO to turn off
    public void disableSSOWhenAuthorize() {
    }

    public void addHiddenPlatform(String name) {
        hidden.add(name);
    }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        logos.add(logo);
        labels.add(label);
        listeners.add(listener);
    }

    /**
     * Opens the panel: the platforms not hidden, then the custom buttons with their logos.
     */
    public void show(Context context) {
        final List<String> items = new ArrayList<String>();
        for (String platform : PLATFORMS) {
            if (!hidden.contains(platform)) {
                items.add(platform);
            }
        }
        final int platforms = items.size();
        items.addAll(labels);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Platform rows get no icon in this stub, unlike ShareSDK's panel, which shows
                // each platform's logo.
                BitmapDrawable logo = position < platforms ? null : new BitmapDrawable(getContext().getResources(), logos.get(position - platforms));
                view.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);
                return view;
            }
        };
        new AlertDialog.Builder(context).setTitle(content.get("title")).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= platforms) {
                    listeners.get(which - platforms).onClick(((AlertDialog) dialog).getListView());
                }
            }
        }).show();
    }
}
