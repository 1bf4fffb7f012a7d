package com.wellelia.cloud.image;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Glide's {@code with} methods.
 *
 */
public final class ImageRequests {

  /**
   * Returns a request manager to start a request for a load.
   *
   * @param context Any context.
   */
  public static CachedRequestManager with(Context context) {
    return (CachedRequestManager) Glide.with(context);
  }

  /**
   * Returns a request manager to start a request for a load.
   *
   * @param fragment The fragment to obtain a {@link CachedRequestManager} from.
   */
  public static CachedRequestManager with(Fragment fragment) {
    return (CachedRequestManager) Glide.with(fragment);
  }

  /**
   * Returns a request manager to start a request for a load.
   *
   * @param activity The activity to obtain a {@link CachedRequestManager} from.
   */
  public static CachedRequestManager with(FragmentActivity activity) {
    return (CachedRequestManager) Glide.with(activity);
  }

}
