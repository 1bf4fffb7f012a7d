package com.wellelia.cloud.fragment.netdisk;

import android.view.View;

import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.event.FinishActionModeEvent;

/**
 * Ends any active selection mode through the event bus when clicked.
 */
class CategoryDocFragment$10
        extends OnDialogFragmentButtonClickListener {
    @Override
    public boolean onButtonClick(View view) {
        RxBus.getInstance().post(new FinishActionModeEvent());
        return true;
    }
}
