/*
 * Shows a list layout under a navigation bar with a back button and the activity's title, with no
 * logic or state of its own.
 */
package com.wellelia.cloud.activity.account;

import android.os.Bundle;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;

public class FAQActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        getNavigationBar().showBackButton();
        getNavigationBar().setWhiteBackground();
        getNavigationBar().setTitle(getTitle());
    }
}
