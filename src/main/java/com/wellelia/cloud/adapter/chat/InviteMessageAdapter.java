/*
 * Lists stored invite messages, one row per invite, with the sender, a second text line, an
 * avatar, the time and an accept button. onBindViewHolder fills each row and routes button and row
 * taps to an InviteActionListener, which is looked up at click time so it can be set after
 * binding.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.huanxin.domain.InviteMessage;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.util.DateUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InviteMessageAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    private Context context;
    /**
     * Replaced wholesale by setInvites; positions index straight into it since there is no header
     * row.
     */
    private List<InviteMessage> invites = new ArrayList<InviteMessage>();
    private InviteActionListener inviteListener;

    public InviteMessageAdapter(Context context)
    {
        this.context = context;
    }

    private LayoutInflater getInflater()
    {
        return LayoutInflater.from(context);
    }

    public void setInviteListener(InviteActionListener listener)
    {
        this.inviteListener = listener;
    }

    public void setInvites(List<InviteMessage> values)
    {
        // Null is ignored and the current rows stay; otherwise the list is copied and every row
        // redrawn.
        if (values != null)
        {
            invites.clear();
            invites.addAll(values);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount()
    {
        return invites.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
    {
        final InviteMessage invite = invites.get(pos);
        InviteMessageViewHolder actualHolder = (InviteMessageViewHolder)holder;

        actualHolder.nameView.setText(invite.getFromUser());
        // The second line is filled from the invite's group id field, and the avatar below is
        // loaded from its group name field.
        actualHolder.reasonView.setText(invite.getGroupId());

        ImageLoader.getInstance().loadDefault(context, invite.getGroupName(), actualHolder.avatarView);

        // The time is the invite's millisecond timestamp shown in the short date format.
        actualHolder.timeView.setText(DateUtils2.formatShortDate(new Date(invite.getTime())));

        // Only status 1 counts as accepted and disables the button; every other status re-enables
        // it, which matters because recycled rows keep their last state.
        if (invite.getStatus() == 1)
        {
            actualHolder.acceptButton.setEnabled(false);
            actualHolder.acceptButton.setText(R.string.has_accepted);
        }
        else
        {
            actualHolder.acceptButton.setEnabled(true);
            actualHolder.acceptButton.setText(R.string.accept);
        }

        // The click handlers capture this bind's invite, so a rebind replaces them with ones for
        // the new invite.
        actualHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (inviteListener != null)
                {
                    inviteListener.onAcceptClick(v, invite);
                }
            }
        });

        actualHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (inviteListener != null)
                {
                    inviteListener.onItemClick(v, invite);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = getInflater().inflate(R.layout.item_list_invite_message, parent, false);
        return new InviteMessageViewHolder(view);
    }

    /**
     * Looks up the row's views once so each bind can reuse them.
     */
    private class InviteMessageViewHolder
            extends RecyclerView.ViewHolder
    {
        ImageView avatarView;
        TextView nameView;
        TextView timeView;
        TextView reasonView;
        Button acceptButton;

        public InviteMessageViewHolder(View itemView)
        {
            super(itemView);
            reasonView = (TextView)itemView.findViewById(R.id.invite_message_reson);
            timeView = (TextView)itemView.findViewById(R.id.invite_message_time);
            avatarView = (ImageView)itemView.findViewById(R.id.invite_message_avatar);
            acceptButton = (Button)itemView.findViewById(R.id.invite_message_accept_btn);
            nameView = (TextView)itemView.findViewById(R.id.invite_message_name);

        }
    }

    /**
     * Callbacks for the accept button and for a tap on the row, each given the row's invite.
     */
    public interface InviteActionListener
    {

        public void onAcceptClick(View v, InviteMessage invite);

        public void onItemClick(View v, InviteMessage invite);

    }
}
