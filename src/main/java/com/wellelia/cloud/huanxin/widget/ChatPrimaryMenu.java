/*
 * Builds the chat screen's bottom input bar, which switches between a text mode and a voice mode.
 * Text mode shows the edit box with emoji, more and send buttons; voice mode shows the
 * press-to-speak recorder button. Every button and the edit box route clicks to onClick, which
 * changes the visible controls with switchToVoiceMode or switchToTextMode and then notifies the
 * inherited listener if one is set. A text watcher shows send and hides more while the box has
 * text, and the reverse when it is empty. Emoji panel events edit the box, and finished recordings
 * go straight to the listener.
 */
package com.wellelia.cloud.huanxin.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.wellelia.cloud.R;
import com.hyphenate.helpdesk.easeui.widget.EaseChatPrimaryMenuBase;

/**
 * 聊天主页面底部整体控件（表情，录音，加号等的总控件）
 */
public class ChatPrimaryMenu extends EaseChatPrimaryMenuBase implements View.OnClickListener
{
  private EditText  inputEditText;
  private View      keyboardModeButton; // 键盘模式按钮
  private View      voiceModeButton;    // 语音模式按钮
  private View      sendButton;         // 发送按钮
  private ImageButton moreButton;
  private ImageButton emojiButton;      // 表情按钮

  // recorder
  private ChatRecorderButton recorderButton;

  private Context context;

  public ChatPrimaryMenu(Context context)
  {
    super(context);
    initView(context, null);
  }

  public ChatPrimaryMenu(Context context, AttributeSet attrs)
  {
    // Delegates with defStyle 0 so both inflating paths reach the same initView.
    this(context, attrs, 0);
  }

  public ChatPrimaryMenu(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    initView(context, attrs);
  }

  private void initView(Context ctx, AttributeSet attrs)
  {
    context = ctx;
    LayoutInflater.from(ctx).inflate(R.layout.widget_chat_primary_menu, this);
    inputEditText = (EditText) findViewById(R.id.chat_detail_et_sendmessage);
    keyboardModeButton = findViewById(R.id.chat_detail_set_mode_keybord_btn);
    voiceModeButton = findViewById(R.id.chat_detail_set_mode_voice_btn);
    sendButton = findViewById(R.id.chat_detail_input_menu_send_btn);
    recorderButton = (ChatRecorderButton) findViewById(R.id.chat_detail_press_to_speek_btn);
    emojiButton = (ImageButton) findViewById(R.id.chat_detail_emoji_btn);
    moreButton = (ImageButton) findViewById(R.id.chat_detail_input_menu_more_btn);


    sendButton.setOnClickListener(this);
    keyboardModeButton.setOnClickListener(this);
    voiceModeButton.setOnClickListener(this);
    moreButton.setOnClickListener(this);
    emojiButton.setOnClickListener(this);
    inputEditText.setOnClickListener(this);

    // Gaining focus is reported the same way as a click, so the listener hears of the edit box
    // whether it is tapped or focused.
    inputEditText.setOnFocusChangeListener(new OnFocusChangeListener()
    {

      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus && listener != null)
        {
          listener.onEditTextClicked();
        }
      }
    });
    inputEditText.addTextChangedListener(new TextWatcher()
    {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Typing one character hides more and shows send; deleting back to empty reverses that.
        if (!TextUtils.isEmpty(s))
        {
          moreButton.setVisibility(GONE);
          sendButton.setVisibility(VISIBLE);
        }
        else
        {
          moreButton.setVisibility(VISIBLE);
          sendButton.setVisibility(GONE);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
      }
    });

    // Forwards the recorded duration in seconds and the file path; nothing is kept here.
    recorderButton.setAudioFinishRecorderListener(new ChatRecorderButton.AudioFinishRecorderListener()
    {

      @Override
      public void onAudioFinished(float seconds, String filePath)
      {
        if (listener != null)
        {
          listener.onRecorderCompleted(seconds, filePath);
        }
      }
    });
  }

  /**
   * The keyboard is hidden before the edit box; send is hidden and more shown even if text was
   * typed, and that text stays in the box for text mode.
   */
  protected void switchToVoiceMode()
  {
    hideKeyboard();
    inputEditText.setVisibility(GONE);
    voiceModeButton.setVisibility(GONE);
    keyboardModeButton.setVisibility(VISIBLE);
    sendButton.setVisibility(GONE);
    moreButton.setVisibility(VISIBLE);
    recorderButton.setVisibility(VISIBLE);
  }

  protected void switchToTextMode()
  {
    keyboardModeButton.setVisibility(GONE);
    voiceModeButton.setVisibility(View.VISIBLE);
    inputEditText.setVisibility(View.VISIBLE);
    // If the box gains focus here, the focus listener also reports onEditTextClicked.
    inputEditText.requestFocus();
    recorderButton.setVisibility(View.GONE);
    // Repeats the text watcher's rule, since changing visibility does not trigger it.
    if (TextUtils.isEmpty(inputEditText.getText()))
    {
      moreButton.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.GONE);
    }
    else
    {
      moreButton.setVisibility(View.GONE);
      sendButton.setVisibility(View.VISIBLE);
    }
  }


  @Override
  public boolean isRecording()
  {
    // Always false; this menu keeps no recording state of its own.
    return false;
  }

  @Override
  public void onClick(View v)
  {
    int id = v.getId();
    if (id == R.id.chat_detail_input_menu_send_btn)
    {
      // The text is read and cleared only when a listener is set; otherwise it stays in the box.
      if (listener != null)
      {
        String s = inputEditText.getText()
            .toString();
        inputEditText.setText("");
        listener.onSendBtnClicked(s);
      }
    }
    else if (id == R.id.chat_detail_set_mode_voice_btn)
    {
      switchToVoiceMode();
      if (listener != null)
      {
        listener.onToggleVoiceBtnClicked();
      }
    }
    else if (id == R.id.chat_detail_set_mode_keybord_btn)
    {
      // Leaving voice mode reports the same callback as entering it.
      switchToTextMode();
      if (listener != null)
      {
        listener.onToggleVoiceBtnClicked();
      }
    }
    else if (id == R.id.chat_detail_input_menu_more_btn)
    {
      // More and emoji first return to text mode so the edit box is visible again before the
      // listener is told.
      switchToTextMode();

      if (listener != null)
      {
        listener.onToggleExtendClicked();
      }
    }
    else if (id == R.id.chat_detail_et_sendmessage)
    {
      if (listener != null)
      {
        listener.onEditTextClicked();
      }
    }
    else if (id == R.id.chat_detail_emoji_btn)
    {
      switchToTextMode();
      if (listener != null)
      {
        listener.onToggleEmojiconClicked();
      }
    }
  }

  @Override
  public void onEmojiconDeleteEvent()
  {
    // Nothing happens on an empty box; otherwise a synthetic DEL key press deletes as a soft
    // keyboard backspace would.
    if (!TextUtils.isEmpty(inputEditText.getText()))
    {
      KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
      inputEditText.dispatchKeyEvent(event);
    }
  }

  @Override
  public void onEmojiconInputEvent(CharSequence emojiContent)
  {
    // Appends at the end of the text, not at the cursor.
    inputEditText.append(emojiContent);
  }

  @Override
  public void onExtendAllContainerHide()
  {
  }

  @Override
  public void setInputMessage(CharSequence inputMessage)
  {
    inputEditText.setText(inputMessage);
  }
}
