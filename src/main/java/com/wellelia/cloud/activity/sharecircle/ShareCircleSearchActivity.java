/*
 * Displays the activity_search_friend_result layout on create, adding no handlers or data loading
 * of its own.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.os.Bundle;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;

public class ShareCircleSearchActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_friend_result);
  }
}
