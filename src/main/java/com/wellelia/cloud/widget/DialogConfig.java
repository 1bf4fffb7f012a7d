/*
 * Holds the callback interfaces a dialog owner implements to hook into dialog events: a base
 * listener for build completion and the positive and negative buttons, plus extensions that add
 * cancel/dismiss or neutral-button hooks. DialogConfigBuilder reads the single listener field and
 * checks its type with instanceof.
 */
package com.wellelia.cloud.widget;

import android.content.DialogInterface;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;

public class DialogConfig {
    public interface DialogActionListener{
        /**
         * Dialog批量实例化最后回调此方法，供外部统一设置按钮监听器
         */
        void onDialogBuilt(Dialog dialog);

        /**
         * Dialog点击确定按钮后回调该方法 <br/>
         * 返回 true 时继续执行默认的确定处理 <br/>
         */
        boolean onPositiveAction(DialogFragment fragment);

        /**
         * Dialog点击取消按钮后回调该方法 <br/>
         * 执行该方法后继续执行默认的取消处理
         */
        void onNegativeAction(DialogFragment fragment);
    }

    public interface DialogCancelListener extends DialogActionListener {
        void onCancel(DialogInterface dialog);
        void onDismiss(DialogInterface dialog);
    }

    public interface DialogNeutralListener extends DialogActionListener {
        /**
         * Dialog点击Neutral按钮后回调该方法
         */
        void onNeutralAction(DialogFragment fragment);
    }

    /**
     * Null means every dialog event falls through to the default builder behaviour.
     */
    DialogActionListener listener;
}
