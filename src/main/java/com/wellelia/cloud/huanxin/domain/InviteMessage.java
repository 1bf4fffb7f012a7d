/*
 * Holds one invitation record as plain data: sender, target user, group, reason, time, status,
 * type and a message id. It can be passed between Android components as a Parcelable. CREATOR
 * rebuilds an instance through the protected Parcel constructor, which must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.wellelia.cloud.huanxin.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class InviteMessage implements Parcelable
{
  /**
   * Required by the Parcelable contract; Android looks up this static field by name to unmarshal
   * the class.
   */
  public static final Creator<InviteMessage> CREATOR = new Creator<InviteMessage>()
  {

    @Override
    public InviteMessage createFromParcel(Parcel parcel)
    {
      return createInviteMessage(parcel);
    }

    protected InviteMessage createInviteMessage(Parcel source)
    {
      return new InviteMessage(source);
    }

    @Override
    public InviteMessage[] newArray(int size)
    {
      return createArray(size);
    }

    protected InviteMessage[] createArray(int size)
    {
      return new InviteMessage[size];
    }
  };
  /**
   * Status and type are plain ints whose values carry no meaning inside this class.
   */
  private int status;
  // fromUser string
  private String fromUser;
  private int type;
  // reason string
  private String reason;
  private String username;
  // time long
  private long time;
  // groupid string
  private String groupId;
  // groupname string
  private String groupName;

  private long messageId;

  public InviteMessage()
  {
  }

  /**
   * Reads in the same order writeToParcel writes: id, username, fromUser, groupId, time, status,
   * type, reason, groupName. A new field must go at the same position in both methods, or every
   * later value is read from the wrong slot.
   */
  protected InviteMessage(Parcel source)
  {
    messageId = source.readLong();
    username = source.readString();
    fromUser = source.readString();
    groupId = source.readString();
    time = source.readLong();
    status = source.readInt();
    type = source.readInt();
    reason = source.readString();
    groupName = source.readString();
  }

  public String getFromUser()
  {
    return fromUser;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public void setMessageId(long messageId)
  {
    this.messageId = messageId;
  }

  public void setFromUser(String fromUser)
  {
    this.fromUser = fromUser;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public void setTime(long time)
  {
    this.time = time;
  }

  public void setGroupName(String groupName)
  {
    this.groupName = groupName;
  }

  public String getReason()
  {
    return reason;
  }

  public void setReason(String reason)
  {
    this.reason = reason;
  }

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  /**
   * Returns 0 because no file descriptors are written.
   */
  @Override
  public int describeContents()
  {
    return 0;
  }

  public long getMessageId()
  {
    return messageId;
  }

  public void setGroupId(String groupId)
  {
    this.groupId = groupId;
  }

  public int getStatus()
  {
    return status;
  }

  public int getType()
  {
    return type;
  }

  public String getGroupId()
  {
    return groupId;
  }

  public long getTime()
  {
    return time;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeLong(messageId);
    parcel.writeString(username);
    parcel.writeString(fromUser);
    parcel.writeString(groupId);
    parcel.writeLong(time);
    parcel.writeInt(status);
    parcel.writeInt(type);
    parcel.writeString(reason);
    parcel.writeString(groupName);
  }
}
