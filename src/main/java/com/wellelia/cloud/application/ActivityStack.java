/*
 * Keeps a process-wide stack of FragmentActivity instances that callers push and remove, so code
 * outside an activity can find the one pushed most recently.
 */
package com.wellelia.cloud.application;

import android.support.v4.app.FragmentActivity;

import java.util.Stack;

public class ActivityStack {
    /**
     * Static and created lazily on the first push or remove; the getters treat null as an empty
     * stack.
     */
    private static Stack<FragmentActivity> activityStack;
    private static ActivityStack instance;
    private ActivityStack(){
    }
    public static ActivityStack getInstance(){
        if(instance==null){
            instance=new ActivityStack();
        }
        return instance;
    }
    /**
     * 添加Activity到堆栈
     */
    public void pushActivity(FragmentActivity activity) {
        if (activityStack == null) {
            activityStack = new Stack<FragmentActivity>();
        }
        // Duplicates are not checked, so pushing the same activity twice stores it twice.
        activityStack.add(activity);
    }
    /**
     * 获取当前Activity（堆栈中最后一个压入的）
     */
    public FragmentActivity getTopActivity() {
        if (activityStack == null) {
            return null;
        }
        if (activityStack.isEmpty()) {
            return null;
        }
        return activityStack.lastElement();
    }
    /**
     * 移除Activity到堆栈
     */
    public void removeActivity(FragmentActivity activity) {
        if (activityStack == null) {
            activityStack = new Stack<FragmentActivity>();
        }
        // Removes only the first occurrence of the activity, and an activity that is absent is
        // ignored.
        activityStack.remove(activity);
    }
    public int getActivityCount(){
        if(activityStack==null){
            return 0;
        }
        return activityStack.size();
    }
}
