/*
 * Walks a list of remote items one at a time and tracks finished bytes for overall progress. next
 * advances the index, completeCurrent adds the current item's size to doneBytes, and getProgress
 * reports doneBytes plus the current item's size.
 */
package com.wellelia.cloud.transfer.model;

import com.wellelia.cloud.transfer.listener.BatchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * [描述]	传输队列，包含批量文件列表和计算进度
 */
public class TransferQueue {
    /**
     * -1 means next has not been called yet, so current returns null.
     */
    private int index = -1;
    private long doneBytes = 0, totalBytes = 0;
    private boolean ready = true;
    private List<RemoteFileItem> items;
    private BatchListener listener;

    public TransferQueue(List<RemoteFileItem> items, BatchListener listener) {
        this.items = items;
        this.listener = listener;
        for (RemoteFileItem i : items) {
            // totalBytes is fixed here, so later size changes are not reflected.
            totalBytes += i.getSize();
        }
    }

    // 当前文件
    public RemoteFileItem current() {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    // 下一个文件
    public RemoteFileItem next() {
        RemoteFileItem item = null;
        // Returns null once the last item has been handed out; the index never goes past the last
        // element.
        if (ready && index + 1 < items.size()) {
            item = items.get(++index);
        }
        return item;
    }

    // 当前文件已经传输完毕
    public void completeCurrent() {
        // Must follow next, because while the index is still -1 the list lookup throws.
        ready = true;
        // 加上当前文件大小，用于显示整体进度
        doneBytes += items.get(index).getSize();
    }

    // 判断是否为最后一个
    public boolean isLast() {
        return ready && index + 1 == items.size();
    }

    // 返回文件路径
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        for (RemoteFileItem i : items) {
            paths.add(i.getFile().getAbsolutePath());
        }
        return paths;
    }

    // 批量操作监听器
    public BatchListener getListener() {
        return listener;
    }

    // 返回当前总进度
    public long getProgress() {
        RemoteFileItem current = current();
        // For example, after completing a 100-byte item, with the next item's total size at 50,
        // this returns 150.
        return current != null ? current.getTotalSize() + doneBytes : doneBytes;
    }

    // 所有文件总大小
    public long getTotalBytes() {
        return totalBytes;
    }
}
