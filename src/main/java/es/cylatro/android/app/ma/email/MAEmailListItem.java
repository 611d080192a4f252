package es.cylatro.android.app.ma.email;

import android.content.Context;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Utility class that handles an item to show in MAEmailActivity's ListView
 * 
 * In its current version, this class only handles stored Folder's
 * and Message's, and isn't responsible of getting their data.
 * This class only prepares the Folder or Message data to be showed
 * in a list.
 */
public class MAEmailListItem
{
	/**
	 * A list row backed by a folder, a message or plain alternative text. It formats what it holds
	 * and never fetches data itself.
	 */
	private Context context = null;
	private String alternativeText1 = null;
	private String alternativeText2 = null;
	private int alternativeIconResId = -1;
	/**
	 * -1 means no position has been set, the same as the icon's -1.
	 */
	private int nPosition = -1;
	
	/**
	 * A wrapper around a Folder and the additional information we store
	 * for it
	 */
	public class FolderData
	{
		/**
		 * Counts are stored as given and are not refreshed from the folder. As an inner class,
		 * instances are created through an existing item (item.new FolderData(...)).
		 */
		public Folder f = null;
		public String name = null;
		public int nTotalMessages = 0;
		public int nUnreadMessages = 0;
		
		FolderData(Folder aFolder,
				   String aName,
				   int aTotalMessages,
				   int aUnreadMessages)
		{
			f = aFolder;
			name = aName;
			nTotalMessages = aTotalMessages;
			nUnreadMessages = aUnreadMessages;
		}
	}

	private FolderData folder = null;
	
	/**
	 * A wrapper around a Message and the additional information we store
	 * for it
	 */
	public class MessageData
	{
		public Message m = null;
		
		MessageData(Message aMessage)
		{
			m = aMessage;
		}
	}
	
	private MessageData message = null;
	
	MAEmailListItem(Context aContext)
	{
		context = aContext;
	}
	
	/**
	 * Sets the alternative texts to show when no folder nor message data is present
	 * 
	 * @param aAlternativeText1 a short text to set as the item's description
	 * @param aAlternativeText2 a large text to set as the item's description
	 */
	public void setAlternativeText(String aAlternativeText1,
								   String aAlternativeText2)
	{
		alternativeText1 = aAlternativeText1;
		alternativeText2 = aAlternativeText2;
	}
	
	/**
	 * Sets the item's first alternative text (a short text) to show when no folder nor message data is present
	 * 
	 * @param aAlternativeText1 a short text to set as the item's description
	 */
	public void setAlternativeText1(String aAlternativeText1)
	{
		alternativeText1 = aAlternativeText1;
	}
	
	/**
	 * Sets the item's second alternative text (a large text) to show when no folder nor message data is present
	 * 
	 * @param aAlternativeText2 a large text to set as the item's description
	 */
	public void setAlternativeText2(String aAlternativeText2)
	{
		alternativeText2 = aAlternativeText2;
	}
	
	/**
	 * Returns the item's first alternative description (a short description)
	 * @return the item's first alternative description (a short description)
	 */
	public String getAlternativeText1()
	{
		return alternativeText1;
	}

	/**
	 * Returns the item's second alternative description (a large description)
	 * @return the item's second alternative description (a large description)
	 */
	public String getAlternativeText2()
	{
		return alternativeText2;
	}

	/**
	 * Method to know if an alternative text exists or not
	 * @return true if there're an alternative text, false otherwise
	 */
	public boolean hasAlternativeText()
	{
		return (alternativeText1 != null || alternativeText2 != null);
	}
	
	/**
	 * Sets the resource ID of an alternative icon (to show when no folder nor message data is present)
	 * 
	 * @param aAlternativeIconResId an alternative icon resource ID
	 */
	public void setAlternativeIconResId(int aAlternativeIconResId)
	{
		alternativeIconResId = aAlternativeIconResId;
	}
	
	/**
	 * Returns the RestId of the alternative icon, or -1 if no alternative icon was set
	 * @return the RestId of the alternative icon, or -1 if no alternative icon was set
	 */
	public int getAlternativeIconResId()
	{
		return alternativeIconResId;
	}
	
	/**
	 * Adds a FolderData to this list item
	 * 
	 * @param aFolderData
	 */
	public void setFolderData(FolderData aFolderData)
	{
		folder = aFolderData;
	}
	
	/**
	 * Returns this item's FolderData, if it was added or null otherwise
	 * 
	 * @return this item's FolderData, if it was added or null otherwise
	 */
	public FolderData getFolderData()
	{
		return folder;
	}

	/**
	 * Adds a MessageData to this list item
	 * 
	 * @param aMessageData
	 */
	public void setMessageData(MessageData aMessageData)
	{
		message = aMessageData;
	}
	
	/**
	 * Returns this item's MessageData, if it was added or null otherwise
	 * 
	 * @return this item's MessageData, if it was added or null otherwise
	 */
	public MessageData getMessageData()
	{
		return message;
	}
	
	/**
	 * Sets the position to this item's list
	 * @param aPosition the position in this item's list
	 */
	public void setPosition(int aPosition)
	{
		nPosition = aPosition;
	}
	
	/**
	 * Returns this item's position or -1 if it wasn't set
	 */
	public int getPosition()
	{
		return nPosition;
	}
	
	/**
	 * Precedence: folder, then message, then alternative text, then the "get more messages"
	 * string. For a folder with 3 unread of 10, the result is its name, the separator, "3", the
	 * unread label, the "of" label, then "10)".
	 */
	@Override
	public String toString()
	{
		String s = new String();
		if (folder != null && folder.f != null)
		{
			/* Ok, we have stored a Folder in this item... let's take the given info...
			 * and return a String that those information with a suitable format
			 * and the resource strings the Context gived to the constructor
			 */
			s += folder.f.getName() + "\u00a8, " + folder.nUnreadMessages + " " + context.getString(R.string.email_unread);
			s += " " + context.getString(R.string.email_of) + " "  + folder.nTotalMessages + ")";
		}
		else
		{
			if (message != null && message.m != null)
			{
				/* Ok, we have stored a Message in this item... let's take the important info from
				 * the Message class...
				 * and return a String that those information with a suitable format
				 * and the resource strings the Context gived to the constructor
				 */
				try
				{
					// Unread messages are prefixed with the unread label. Read ones start with the
					// subject.
					if (!message.m.isSet(Flags.Flag.SEEN))
					{
						s += context.getString(R.string.email_unread) + "\u00a8, ";
					}
					s += message.m.getSubject() + "\u00a8, " + (message.m.getSentDate() != null ? message.m.getSentDate() + "\u00a8, " : "");
				    s += context.getString(R.string.email_from) + ": ";
				    s += MAEmailUtils.getAddressListString((InternetAddress[]) message.m.getFrom());
				} 
				catch (MessagingException e) {}
			}
			else
			{
				/* Uh, lets see... we have not stored a Message nor a Folder in this list item...
				 * it must have a couple of alternative strings...
				 * then, show the alternative strings in the list item (!!!)
				 * or if not present, then output a default message telling
				 * the user to get more items in this list...
				 */
				if (hasAlternativeText())
				{
					if (getAlternativeText1() != null) s += getAlternativeText1();
					// Text 2 is always preceded by the separator, even when text 1 is null.
					if (getAlternativeText2() != null) s += "\u00a8, " + getAlternativeText2();
				}
				else
				{
					s = context.getString(R.string.email_get_more_messages);
				}
			}
		}
		
		return s;
	}
}
