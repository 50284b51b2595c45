package com.ralvalor.poc.sdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Image loading for avatars through Glide.
 */
public class GlideUtils {

    public static void setImageUseNetWithCircle(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).apply(RequestOptions.circleCropTransform()).into(imageView);
    }

    /**
     * An icon path the server gives relative to the MIS server becomes an absolute URL on it; an
     * absolute URL or an empty path is returned as it is (null as "").
     */
    public static String checkImagePath(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path == null ? "" : path;
        }
        String server = IPHost.getMisServer();
        if (server.endsWith("/") && path.startsWith("/")) {
            return server + path.substring(1);
        }
        if (!server.endsWith("/") && !path.startsWith("/")) {
            return server + "/" + path;
        }
        return server + path;
    }
}
