/*
 * Holds one chat message: its direction, body text and time fixed at construction, plus a sequence
 * number, sender jid, avatar and photo path filled in afterwards by setters.
 */
package cynotor.sn.immnavigatorexlite;

import java.util.Calendar;

public class MessageRecord
{
	/**
	 * Defaults to true, but the only constructor always overwrites it.
	 */
	private boolean outgoing=true;
	/**
	 * The photo path, avatar and jid stay null until their setters are called.
	 */
	private String photoPath=null,avatar=null,jid=null;
	private String body;
	private Calendar time;
	/**
	 * Stays 0 until setSequence is called.
	 */
	private int sequence;
	
	public MessageRecord(boolean outgoing,String body,Calendar time)
	{
	   this.outgoing=outgoing;
	   this.body=body;
	   this.time=time;
	}

	public String getJid() {
		return jid;
	}

	public void setSequence(int sequence)
	{
	  this.sequence=sequence;
	}

	public void setJid(String jid)
	{
	  this.jid = jid;
	}

	public int getSequence() {
		return sequence;
	}

	public void setAvatar(String avatar)
	{
	  this.avatar = avatar;
	}

	public String getBody() {
		return body;
	}

	public void setPhotoPath(String photoPath)
	{
	  this.photoPath = photoPath;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAux(String aux) {
		
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public Calendar getTime() {
		return time;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

}
