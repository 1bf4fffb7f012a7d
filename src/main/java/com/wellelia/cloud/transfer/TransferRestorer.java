package com.wellelia.cloud.transfer;

import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.NetworkUtils;

/**
 * Reapplies network rules to transfers and backup on each run, reading the Wi-Fi and mobile state
 * and the two no-Wi-Fi preferences. It resumes idle managers where the network allows and stops
 * them where not, reaching them all through the owning Transmitter.
 */
class TransferRestorer implements Runnable {
    private Transmitter owner;

    TransferRestorer(Transmitter owner) {
        this.owner = owner;
    }

    final int getDelay() {
        return 5000;
    }

    @Override
    public void run() {
        boolean transWithoutWifi = AccountPreferences.getInstance().isTransWithoutWifi();
        boolean backupWithoutWifi = AccountPreferences.getInstance().isBackupWithoutWifi();
        boolean isWifi = NetworkUtils.isWifi(owner.getContext());
        boolean isMobile = NetworkUtils.isMobile(owner.getContext());
        // Transfers may continue on Wi-Fi, or on mobile data when the no-Wi-Fi preference is set.
        // Backup follows the same rule with its own preference.
        boolean uploadOk = isWifi || (isMobile && transWithoutWifi);
        boolean backupOk = isWifi || (isMobile && backupWithoutWifi);
        // Running managers are left alone, so repeated runs do not restart work; both
        // DownloadManager classes, which differ only by package, are then asked to resume through
        // their own checks.
        if (uploadOk) {
            if (!owner.getUploadManager().isRunning()) {
                Logger2.log("下载恢复", "未开始，继续任务");
                owner.getUploadManager().resumeAll();
            } else {
                Logger2.log("下载恢复", "传输中，不继续任务");
            }
            if (!owner.getSyncController().isRunning()) {
                Logger2.log("上传恢复", "未开始，继续任务");
                owner.getSyncController().resumeAll();
            } else {
                Logger2.log("上传恢复", "传输中，不继续任务");
            }
            Logger2.log("共享圈传输", "通知恢复");
            com.wellelia.cloud.upload.DownloadManager.getInstance().resumeIfAllowed();
            com.wellelia.cloud.download.manager.DownloadManager.getInstance().resumeIfAllowed();
        } else {
            Logger2.log("下载恢复", "停止传输，不继续任务");
            Logger2.log("上传恢复", "停止传输，不继续任务");
            owner.getUploadManager().stopAll();
            owner.getSyncController().clearAll();
            owner.getStateHolder().cancel();
        }
        // Decided apart from the branch above: on mobile data with transfers allowed but backup
        // not, transfers resume while backup stops, and if both checks fail the state holder is
        // cancelled twice.
        if (backupOk) {
            if (!owner.getTaskManager().isRunning()) {
                Logger2.log("备份恢复", "未开始，继续任务");
                owner.getTaskManager().restoreTasks();
            } else {
                Logger2.log("备份恢复", "传输中，不继续任务");
            }
            owner.getListener().reload();
        } else {
            owner.getTaskManager().stopAll();
            owner.getStateHolder().cancel();
        }
    }
}
