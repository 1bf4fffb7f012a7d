/*
 * Hosts the invite-message fragment in its container.
 */
package com.wellelia.cloud.activity.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.fragment.chat.InviteMessgeFragment;

public class InvitedMessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_message);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            showInviteMessageFragment();
        }
    }

    private void showInviteMessageFragment() {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        InviteMessgeFragment fragment = new InviteMessgeFragment();
        fm.add(R.id.invite_message_fragment_container, fragment);
        fm.commit();
    }
}
