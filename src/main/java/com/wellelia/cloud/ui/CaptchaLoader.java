/*
 * Builds a signed captcha URL for an account and has Glide load it into the ImageView given at
 * construction. Calling loadCaptcha again starts a new load into the same view.
 */
package com.wellelia.cloud.ui;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.wellelia.cloud.util.RequestSigner;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the cloud's captcha image for an account in an ImageView. Every load asks the server for a
 * new image, so nothing is cached.
 */
public class CaptchaLoader {

    private final ImageView imageView;

    public CaptchaLoader(ImageView imageView) {
        this.imageView = imageView;
    }

    public void loadCaptcha(String account) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        // The timestamp is part of the signed parameters, so two loads share a URL only if they
        // are made in the same millisecond.
        params.put("time", String.valueOf(System.currentTimeMillis()));
        String url = ServerConfig.getApiBaseUrl() + "apps/user.html?v=1.0.0.0&_r="
                + RequestSigner.encode("captcha", params, null, null);
        // Memory and disk caching are both off, so even a repeated URL is fetched from the server
        // again.
        Glide.with(imageView)
                .load(url)
                .apply(new RequestOptions()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(imageView);
    }
}
