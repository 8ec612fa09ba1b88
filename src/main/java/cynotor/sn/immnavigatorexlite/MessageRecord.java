package cynotor.sn.immnavigatorexlite;

import java.util.Calendar;

public class MessageRecord
{
	private boolean outgoing=true;
	/**
	 * Title, location and subject stay null until their setters are called.
	 */
	private String title=null,location=null,subject=null;
	private String body;
	private Calendar time;
	/**
	 * The sequence is 0 until setSequence is called.
	 */
	private int sequence;
	
	public MessageRecord(boolean outgoing,String body,Calendar time)
	{
	   this.outgoing=outgoing;
	   this.body=body;
	   this.time=time;
	}

	public String getSubject() {
		return subject;
	}

	public void setSequence(int paramInt)
	{
	  sequence=paramInt;
	}

	public void setSubject(String paramString)
	{
	  subject = paramString;
	}

	public int getSequence() {
		return sequence;
	}

	public void setLocation(String paramString)
	{
	  location = paramString;
	}

	public String getBody() {
		return body;
	}

	public void setTitle(String paramString)
	{
	  title = paramString;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * The value is ignored and nothing is stored.
	 */
	public void setAux(String aux) {
		
	}

	public String getTitle() {
		return title;
	}

	public Calendar getTime() {
		return time;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

}
