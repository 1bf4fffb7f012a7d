/*
 * Builds a vertical layout: a container that later receives the primary menu, and below it an
 * initially hidden four-column extend menu. Callers may set a custom primary menu and register
 * extend items, then call init, which places the primary menu and wires its callbacks to the
 * ChatInputMenuListener. voiceMode follows the voice toggle and is cleared by every other action
 * of the primary menu. Showing the extend menu hides the soft keyboard first.
 */
package com.wellelia.cloud.huanxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.hyphenate.helpdesk.easeui.widget.EaseChatPrimaryMenuBase;
import com.hyphenate.helpdesk.emojicon.Emojicon;

/**
 * 聊天输入区：上面是输入栏（ChatPrimaryMenu），下面是加号展开的扩展菜单
 */
public class ChatInputMenu extends LinearLayout {

    private FrameLayout primaryMenuContainer;
    private ChatExtendMenu extendMenu;
    private ChatPrimaryMenu primaryMenu;
    private ChatInputMenuListener listener;
    /**
     * Flipped only by the voice button and cleared by the extend, emoji and text-field actions.
     */
    private boolean voiceMode;

    public ChatInputMenu(Context context) {
        super(context);
        initView(context);
    }

    public ChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChatInputMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        primaryMenuContainer = new FrameLayout(context);
        addView(primaryMenuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        extendMenu = new ChatExtendMenu(context);
        extendMenu.setNumColumns(4);
        extendMenu.setVisibility(GONE);
        addView(extendMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Takes effect only at the next init, which places this menu in the container; set it before
     * init to replace the default.
     */
    public void setCustomPrimaryMenu(ChatPrimaryMenu primaryMenu) {
        this.primaryMenu = primaryMenu;
    }

    /**
     * Items show once init has run.
     */
    public void registerExtendMenuItem(int nameRes, int drawableRes, int itemId, ChatExtendMenu.OnItemClickListener listener) {
        extendMenu.addItem(nameRes, drawableRes, itemId, listener);
    }

    /**
     * Can be set before or after init, since the wired callbacks read this field when they run;
     * while it is null, sent text and recordings are dropped.
     */
    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the primary menu in place (a plain ChatPrimaryMenu when none was set) and shows the
     * registered extend items.
     */
    public void init() {
        if (primaryMenu == null) {
            primaryMenu = new ChatPrimaryMenu(getContext());
        }
        // Clearing the container first keeps a second init call from adding a second primary menu.
        primaryMenuContainer.removeAllViews();
        primaryMenuContainer.addView(primaryMenu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        extendMenu.refresh();

        primaryMenu.setChatPrimaryMenuListener(new EaseChatPrimaryMenuBase.EaseChatPrimaryMenuListener() {

            @Override
            public void onSendBtnClicked(String content) {
                if (listener != null) {
                    listener.onTextSent(content);
                }
            }

            @Override
            public void onToggleVoiceBtnClicked() {
                // Hides the extend menu whichever way the toggle goes.
                hideExtendMenu();
                voiceMode = !voiceMode;
                // Entering voice mode without the microphone permission goes back to text.
                if (voiceMode && listener != null && listener.onVoiceButtonPressed()) {
                    // Example: voice off, button pressed: voiceMode becomes true, the listener
                    // returns true, so voiceMode goes back to false and the primary menu shows
                    // text again.
                    voiceMode = false;
                    primaryMenu.switchToTextMode();
                }
            }

            @Override
            public void onToggleExtendClicked() {
                // Clearing the flag makes the next voice press count as entering voice mode again.
                voiceMode = false;
                toggleExtendMenu();
            }

            @Override
            public void onToggleEmojiconClicked() {
                voiceMode = false;
                hideExtendMenu();
            }

            @Override
            public void onEditTextClicked() {
                voiceMode = false;
                hideExtendMenu();
            }

            @Override
            public void onRecorderCompleted(float seconds, String filePath) {
                if (listener != null) {
                    listener.onVoiceRecorded(seconds, filePath);
                }
            }
        });
    }

    /**
     * Hiding the keyboard before showing the menu keeps both from taking space at once; a second
     * press hides the menu again.
     */
    private void toggleExtendMenu() {
        if (extendMenu.getVisibility() == VISIBLE) {
            hideExtendMenu();
        } else {
            hideKeyboard();
            extendMenu.setVisibility(VISIBLE);
        }
    }

    private void hideExtendMenu() {
        extendMenu.setVisibility(GONE);
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = findFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (manager != null && focus != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public interface ChatInputMenuListener {

        /**
         * Receives the content exactly as the primary menu's send button gives it; no trimming or
         * empty check happens here.
         */
        void onTextSent(String text);

        /**
         * Returns true when the voice input can't be used now (the caller asks for the
         * permission), so the menu stays in text mode.
         */
        boolean onVoiceButtonPressed();

        /**
         * Called with the seconds and file path from the primary menu's recorder, passed through
         * unchanged.
         */
        void onVoiceRecorded(float duration, String voiceFilePath);

        void onEmojiSelected(Emojicon content);
    }
}
