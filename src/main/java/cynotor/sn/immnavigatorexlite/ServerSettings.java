/*
 * Holds the signed-in account's settings in memory: jid, user id, avatar bytes, update interval,
 * status message and status icon resource, read and written through getters and setters.
 */
package cynotor.sn.immnavigatorexlite;

public class ServerSettings
{
  /**
   * Until they are set, jid and statusMessage are null, userId is -1, updateInterval is 3000 and icon is
   * im_available.
   */
  private String jid = null;
  private int userId = -1;
  /**
   * Stored by reference; getAvatar returns the same array, so edits to it change the stored
   * avatar.
   */
  private byte[] avatar = null;
  private int updateInterval = 3000;
  private String statusMessage = null;
  /**
   * Holds a drawable resource id, not image data.
   */
  private int icon = R.drawable.im_available;
  
  public void setUpdateInterval(int updateInterval)
  {
    this.updateInterval = updateInterval;
  }
  
  public void setJid(String jid)
  {
    this.jid = jid;
  }
  
  public void setAvatar(byte[] avatar)
  {
    this.avatar = avatar;
  } 
  
  public byte[] getAvatar()
  {
    return avatar;
  }

  public int getUpdateInterval()
  {
    return updateInterval;
  }

  public void setIcon(int icon)
  {
    this.icon = icon;
  }

public void setNickname(String nickname) {
}
  
  public String getJid()
  {
    return jid;
  }

  
  public void setUserId(int userId)
  {
    this.userId = userId;
  }

  public void setStatusMessage(String statusMessage)
  {
    this.statusMessage = statusMessage;
  }
  
  public String getStatusMessage()
  {
    return statusMessage;
  }
  
  public int getIcon()
  {
    return icon;
  }
  
  public int getUserId()
  {
    return userId;
  }
}
