/*
 * Dialog button listener that posts a FinishActionModeEvent on the RxBus and returns true, so a
 * subscriber such as an open multi-select mode can close it.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.view.View;

import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.event.FinishActionModeEvent;

class FinishActionModeButtonListener extends OnDialogFragmentButtonClickListener {
    @Override public boolean onButtonClick(View view) {
        RxBus.getInstance().post(new FinishActionModeEvent());
        return true;
    }
}
