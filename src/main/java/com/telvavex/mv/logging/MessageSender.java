/*
 * Sends a TL1 session's queued texts from a background thread, joining unsent entries into batches
 * of under 4000 characters and marking each entry sent once it is joined. The session's enabled
 * flag is true while a sender runs, so callers start a new sender only when it is false.
 */
package com.telvavex.mv.logging;

public final class MessageSender extends Thread
{

	public MessageSender(TL1Session s)
	{
		session = s;
		// Set before start() so a caller that checks enabled right after this constructor does not
		// start a second sender for the same session.
		session.enabled = true;
		start();
	}

	public final void run()
	{
		String text[] = new String[1];
		boolean again = true;
		while (again) 
		{
			again = false;
			int msgsize = 0;
			text[0] = "";
			synchronized(session)
			{
				for(int i = 0; i < session.pending.size(); i++)
				{
					TextFlag fl = (TextFlag)session.pending.elementAt(i);
					if(!fl.flag)
					{
						again = true;
						// Entries are joined in queue order; the first entry that would push the
						// batch to 4000 or more ends the batch and waits for the next pass.
						int a = msgsize + fl.text.length();
						// an oversized message is still sent on its own
						if(a < 4000 || msgsize == 0)
						{
							msgsize = a;
						} else
						{
							break;
						}
						String _tmp = text[0];
						text[0] = _tmp + fl.text;
						fl.flag = true;
					}
				}
			}

			if(msgsize != 0)
			{
				session.sendResponse(text);
			}
			if(!again)
			{
				session.enabled = false;
				// text queued while the flag was being cleared is still picked up here
				again = hasUnsent();
				if(again)
				{
					session.enabled = true;
				}
			}
		}
	}

	/**
	 * Scans under the session lock for any entry whose flag is still false.
	 */
	private boolean hasUnsent()
	{
		synchronized(session)
		{
			for(int i = 0; i < session.pending.size(); i++)
			{
				if(!((TextFlag)session.pending.elementAt(i)).flag)
				{
					return true;
				}
			}
		}
		return false;
	}

	private TL1Session session;
}
