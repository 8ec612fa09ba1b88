package cynotor.sn.immnavigatorexlite;

public class ServerSettings
{
  /**
   * Until they are set, token and label are null, sessionId is -1, timeout is 3000 and icon is
   * im_available.
   */
  private String token = null;
  private int sessionId = -1;
  private byte[] payload = null;
  private int timeout = 3000;
  private String label = null;
  private int icon = R.drawable.im_available;
  
  public void setTimeout(int paramInt)
  {
    timeout = paramInt;
  }
  
  public void setToken(String paramString)
  {
    token = paramString;
  }
  
  public void setPayload(byte[] paramArrayOfByte)
  {
    payload = paramArrayOfByte;
  } 
  
  public byte[] getPayload()
  {
    return payload;
  }

  public int getTimeout()
  {
    return timeout;
  }

  public void setIcon(int paramInt)
  {
    icon = paramInt;
  }

/**
 * The text is not stored, so calling this has no effect.
 */
public void setExtra(String text) {
}
  
  public String getToken()
  {
    return token;
  }

  
  public void setSessionId(int paramInt)
  {
    sessionId = paramInt;
  }

  public void setLabel(String paramString)
  {
    label = paramString;
  }
  
  public String getLabel()
  {
    return label;
  }
  
  public int getIcon()
  {
    return icon;
  }
  
  public int getSessionId()
  {
    return sessionId;
  }
}
