/*
 * Dialog button listener that, when its button is clicked, posts an ExitSelectionModeEvent on the
 * RxBus and returns true.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.view.View;

import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.event.ExitSelectionModeEvent;

class PostExitSelectionModeListener extends OnDialogFragmentButtonClickListener {

  @Override
  public boolean onButtonClick(View v){
    RxBus.getInstance().post(new ExitSelectionModeEvent());
    return true;
  }

}
