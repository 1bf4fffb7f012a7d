package com.wellelia.cloud.dialog;

/**
 * Resumes a held transfer when the user agrees to continue without Wi-Fi.
 */
class ShareDialog$7$1 implements TransWithoutWifiDialog.ContinueListener {
    final ShareDialog$7 this$1;

    ShareDialog$7$1(ShareDialog$7 outer) {
        this.this$1 = outer;
    }

    @Override
    public void onContinue() {
        // Starts the same queue and progress dialog as the Wi-Fi path.
        this$1.startTransfer();
    }
}
