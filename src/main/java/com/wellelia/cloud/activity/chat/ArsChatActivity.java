/*
 * Hosts one chat conversation, identified by the extra_service_im_number extra, inside a
 * ChatDetailFragment. While it is alive, it listens on RxBus for NamedHolder events on the main
 * thread and closes itself when an event names its own conversation. The subscription is
 * registered through addDisposables and cleared in onDestroy. A new intent for the same
 * conversation keeps this screen, while one for another conversation finishes it and relaunches
 * with the new intent.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.fragment.chat.ChatDetailFragment;
import com.wellelia.cloud.playback.model.NamedHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class ArsChatActivity extends BaseActivity {

    /**
     * Read once in onCreate and compared against in onNewIntent and closeIfSameService.
     */
    private String serviceImNumber;//会话的模组标识

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ars_chat_detail);

        // Requires the launching intent to carry extras, because getExtras() returns null when it
        // has none.
        serviceImNumber = getIntent().getExtras().getString("extra_service_im_number");

        // Skipped on recreation so that a second fragment is not stacked on top of the one the
        // fragment manager restores.
        if (savedInstanceState == null) {
            showChatDetail(getIntent().getExtras());
        }

        addDisposables(RxBus.getInstance().observe(NamedHolder.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NamedHolder>() {
                    @Override
                    public void accept(NamedHolder holder) throws Exception {
                        ArsChatActivity.this.closeIfSameService(holder);
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearDisposables();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that getIntent() returns the new intent in either branch.
        setIntent(intent);
        String newId = intent.getStringExtra("extra_service_im_number");
        if (serviceImNumber != null && serviceImNumber.equals(newId)) {
            super.onNewIntent(intent);
        } else {
            // A different conversation, for example id A open and id B arriving, finishes this
            // screen and starts a fresh one with the new intent.
            this.finish();
            startActivity(intent);
        }
    }


    private void showChatDetail(Bundle extras) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment chatDetailFragment = new ChatDetailFragment();
        chatDetailFragment.setArguments(extras);
        transaction.add(R.id.chat_detail_fragment_container, chatDetailFragment);
        // commitAllowingStateLoss lets the add go through even if the activity state has already
        // been saved.
        transaction.commitAllowingStateLoss();
    }

    private void closeIfSameService(NamedHolder holder) {
        // The null check lets events without a name pass without closing anything.
        if (holder.getName() != null && holder.getName().equals(serviceImNumber)) {
            finish();
        }
    }
}
