package com.wellelia.cloud.activity.netdisk;

import android.view.View;

import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.event.ClearSelectionEvent;

/**
 * Button listener that ends multi-selection by posting a ClearSelectionEvent on the shared bus.
 */
class CategoryActivity$21 extends OnDialogFragmentButtonClickListener {
    @Override
    public boolean onButtonClick(View view) {
        RxBus.getInstance().post(new ClearSelectionEvent());
        return true;
    }
}
