/*
 * Binds a voice chat message into a list row and handles its playback. bindContent looks up the
 * row's views, shows the duration and the unread dot, and sends a tap on the content container to
 * onVoiceClicked. A tap does one of three things: it stops the clip the adapter records as
 * playing, plays the local file through AudioPlayer with a frame animation, or starts a
 * VoiceDownloadTask whose completion asks the adapter to refresh the message so the row is bound
 * again. The adapter's conversation id is the shared state: it holds the id of the message now
 * playing, and a second tap on that message clears it to an empty string.
 */
package com.wellelia.cloud.huanxin.chat2;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.chat.ChatMessageAdapter;
import com.wellelia.cloud.huanxin.AudioPlayer;
import com.wellelia.cloud.util.Logger2;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.chat.Message;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class VoiceMessageHolder extends BaseMessageViewHolder
{
  private TextView   voiceLength;
  /**
   * Set in bindContent and read by onVoiceClicked for the local file path and the download status.
   */
  private EMVoiceMessageBody voiceBody;
  private ImageView  voiceImage;
  private ImageView  unreadDot;

  /**
   * Downloads the attachment off the main thread, then on the main thread asks the holder's
   * adapter to refresh the message. The holder is held weakly so a pending download does not keep
   * the row alive; if it has been collected, the refresh is skipped.
   */
  private static class VoiceDownloadTask extends AsyncTask<Void, Integer, Void>
  {
    private final Message message;
    WeakReference<VoiceMessageHolder> holderRef;

    public VoiceDownloadTask(VoiceMessageHolder holder, Message message)
    {
      this.message = message;
      holderRef = new WeakReference<>(holder);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      downloadInBackground(params);
      return null;
    }

    protected Void downloadInBackground(Void... params)
    {
      // Blocking call on the worker thread whose outcome is not checked; onPostExecute refreshes
      // whether the download succeeded or not.
      ChatClient.getInstance()
          .chatManager()
          .downloadAttachment(message);
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      onDownloadFinished(result);
    }

    protected void onDownloadFinished(Void result)
    {
      if (holderRef.get() != null)
      {
        holderRef.get()
            .getAdapter()
            .refreshMessage(message);
      }
    }
  }

  private VoiceMessageHolder(Context context, View itemView)
  {
    super(context, itemView);
  }

  /**
   * Factory used in place of the private constructor; inflating with attachToRoot false leaves
   * adding the view to the list parent.
   */
  protected static BaseMessageViewHolder create(Context context, ViewGroup parent, int layoutId)
  {
    View inflatedView = LayoutInflater.from(context)
        .inflate(layoutId, parent, false);
    return new VoiceMessageHolder(context, inflatedView);
  }

  private void playVoice(String file, Message message)
  {
    // Stores this message's id in the adapter as the one now playing; bindContent then skips
    // resetting the icon for that id, so a rebound row keeps its animation.
    adapter.setConversationId(message.getMsgId());
    final Message.Direct direction = message.direct();
    // An unheard message is marked listened both on the message and through the chat manager, and
    // the dot is hidden at once rather than on the next bind.
    if (!message.isListened())
    {
      if (unreadDot != null)
      {
        unreadDot.setVisibility(View.GONE);
      }
      message.setListened(true);
      ChatClient.getInstance()
          .chatManager()
          .setMessageListened(message);
    }

    voiceImage.setBackgroundResource(direction == Message.Direct.RECEIVE ? R.drawable.chat_detail_voice_play_animation_receive : R.drawable.chat_detail_voice_play_animation_send);
    // The play drawables must be AnimationDrawables, otherwise this cast fails.
    final AnimationDrawable animation = (AnimationDrawable) voiceImage.getBackground();
    animation.start();
    // Error and completion both stop the animation and restore the static _3 icon for the
    // message's direction.
    AudioPlayer.play(getContext(), file, new AudioPlayer.PlayListener()
    {
      @Override
      public void onPlayError()
      {
        animation.stop();
        voiceImage.setBackgroundResource(direction == Message.Direct.RECEIVE ? R.drawable.ic_message_voice_receive_3 : R.drawable.ic_message_voice_send_3);
      }

      @Override
      public void onPlayCompleted()
      {
        animation.stop();
        voiceImage.setBackgroundResource(direction == Message.Direct.RECEIVE ? R.drawable.ic_message_voice_receive_3 : R.drawable.ic_message_voice_send_3);
      }
    });
  }

  private void onVoiceClicked(Message message)
  {
    // Tapping the message that is playing stops it and clears the id; tapping any other resets the
    // player first so only one clip plays at a time.
    if (message.getMsgId()
        .equals(adapter.getConversationId()))
    {
      AudioPlayer.reset();
      adapter.setConversationId("");
    }
    else
    {
      AudioPlayer.reset();
      // Sent messages are played from their local path directly; received ones play only when the
      // file already exists, otherwise a download may be started.
      if (message.direct() == Message.Direct.SEND || new File(voiceBody.getLocalUrl()).exists())
      {
        playVoice(voiceBody.getLocalUrl(), message);
      }
      else
      {
        // While a download is running or pending no second task is started; any other status
        // starts a new one, and after the refresh the user taps again to play.
        if (voiceBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING)
        {
          // download already running, nothing to do
        }
        else if (voiceBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING)
        {
          return;
        }
        else
        {
          new VoiceDownloadTask(this, message).execute();
        }
      }
    }
  }

  @Override
  protected void bindContent(final Message message)
  {
    LinearLayout voiceContainer = (LinearLayout) findView(R.id.chat_detail_content_view_container);
    unreadDot  = (ImageView) findView(R.id.chat_detail_voice_unread_dot);
    voiceImage = (ImageView) findView(R.id.chat_detail_message_voice_image);
    voiceLength = (TextView) findView(R.id.chat_detail_message_voice_length);
    if (!message.getMsgId()
        .equals(adapter.getConversationId()))
    {
      voiceImage.setBackgroundResource(message.direct() == Message.Direct.RECEIVE ? R.drawable.ic_message_voice_receive_3 : R.drawable.ic_message_voice_send_3);
    }
    voiceBody = (EMVoiceMessageBody) message.getBody();
    int len = voiceBody.getLength();
    // A length of 0 or less hides the label but keeps its space; a length of 5 is shown as 5
    // followed by a double quote.
    if (len > 0)
    {
      voiceLength.setText(String.format(Locale.getDefault(), "%d\"", voiceBody.getLength()));
      voiceLength.setVisibility(View.VISIBLE);
    }
    else
    {
      voiceLength.setVisibility(View.INVISIBLE);
    }
    voiceContainer.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        onVoiceClicked(message);
      }
    });
    // Only received messages use the unread dot; sent messages attach the upload callback while in
    // progress, and failed sends are only logged.
    if (message.direct() == Message.Direct.RECEIVE)
    {
      if (message.isListened())
      {
        unreadDot.setVisibility(View.INVISIBLE);
      }
      else
      {
        unreadDot.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (message.getStatus() == Message.Status.INPROGRESS)
      {
        attachUploadCallback();
      }
      else if (message.getStatus() == Message.Status.FAIL)
      {
        Logger2.d("发送消息失败：" + message.getBody().toString());
      }
    }
  }

  public ChatMessageAdapter getAdapter()
  {
    return adapter;
  }
}
