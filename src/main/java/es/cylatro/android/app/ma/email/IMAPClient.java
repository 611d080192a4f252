/*
 * Wraps a JavaMail IMAP store for one account. init stores the credentials, builds session
 * properties that force the SSL socket factory on the configured port, creates the IMAPStore with
 * its listeners and connects; it reports any failure as false rather than throwing. Callers then
 * pick a current folder with setFolder or setDefaultFolder, and both close the previously open
 * folder with expunge. The message methods use that folder and throw MessagingException when it is
 * not open. saveDraft builds a plain-text message and appends it to a drafts folder found under a
 * "[GMAIL]" top-level folder.
 */
package es.cylatro.android.app.ma.email;

import com.provider.JSSEProvider;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.FlagTerm;

/**
 * IMAP client over SSL for imap.gmail.com:993, or the server the system properties email.imap.host /
 * email.imap.port name. It extends Authenticator so the session can supply the credentials given to init.
 */
public class IMAPClient  extends Authenticator {

	/**
	 * Every IMAP socket uses this factory, and with fallback set to false below no plain
	 * connection is tried.
	 */
	private static String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

	private final String protocol = "imap";
	/**
	 * Host and port are read once per instance; Integer.getInteger gives 993 when the property is
	 * missing or not a number.
	 */
	private final String host = System.getProperty("email.imap.host", "imap.gmail.com");
	private final int port = Integer.getInteger("email.imap.port", 993);
	private final String file = null;

	private String userName = null;
	private String password = null;

	private URLName urlName = null;

	private Properties properties = null;
	private Session session = null;
	private IMAPStore store = null;

	/**
	 * Null until setFolder or setDefaultFolder runs; the message methods below dereference it
	 * directly, so one of those must be called first.
	 */
	private Folder folder;
	
	private ConnectionListener connectionListener;

	public boolean isConnected() {
		if (store != null && store.isConnected())
			return true;
		return false;
	}
	
	/** Constructor of IMAPClient.
	 * @param connectionListener
	 */
	IMAPClient(ConnectionListener connectionListener) {
		super();
		this.connectionListener = connectionListener;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {

		// Hands the session the credentials from the latest init call.
		return new PasswordAuthentication(userName, password);
	}
	
	static {
		// Registers the JSSE provider once, at class load, before any session is built.
		Security.addProvider(new JSSEProvider());
	}

	public boolean init(String userName, String password) {

		this.userName = userName;
		this.password = password;

		try {
			properties = new Properties();
			properties.setProperty("mail.imap.socketFactory.class", SSL_FACTORY);
			properties.setProperty("mail.imap.socketFactory.fallback", "false");
			properties.setProperty("mail.imap.port", "" + port);
			properties.setProperty("mail.imap.socketFactory.port", "" + port);

			// Get the Session object.
			session = Session.getInstance(properties, this);

			// urlName not need connect() because it will be done by store
			// object
			urlName = new URLName(protocol, host, port, file, userName, password);
			if (urlName == null)
				return false;

			// Get a Store object
			store = new IMAPStore(session, urlName);
			if (store == null)
				return false;
			// Only the constructor's listener reacts to connection events; the folder and store
			// listeners below ignore theirs.
			store.addConnectionListener(connectionListener);
			store.addFolderListener(new myFolderListener());
			store.addStoreListener(new myStoreListener());

		} catch (Exception e) {
			return false;
		}

		// A connect failure also returns false, but store stays assigned, so isConnected is the
		// way to tell a created store from a connected one.
		try {
			store.connect();
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}

	public void setFolder(Folder folder) {
		// close(true) expunges messages flagged deleted in the old folder; on error the trace is
		// printed and the switch still happens.
		if (this.folder != null && this.folder.isOpen()) {
			try {
				if(this.folder.isOpen()) {
					this.folder.close(true);
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		this.folder = folder;
	}

	public void close() throws MessagingException {
		if( folder != null && folder.isOpen())
			folder.close(true);
		if( store != null && store.isConnected())
			store.close();
	}

	public Message getMessages(int idMes) throws MessagingException {
		if (!folder.isOpen())
			throw new MessagingException("Already closed folder");
		return folder.getMessage(idMes);
	}

	public Message[] getMessages() throws MessagingException {
		if (!folder.isOpen())
			throw new MessagingException("Already closed folder");
		return folder.getMessages();
	}

	public Message[] getRecentMessages(int n)
					throws MessagingException {

		if (!folder.isOpen())
			throw new MessagingException("Already closed folder");
		int total_messages = folder.getMessageCount();
		// Takes the last n messages by number, e.g. 50 messages and n 10 fetch 41 to 50; an n
		// above the total starts at 1.
		int startMes = Math.max(1, total_messages - n + 1);
		return folder.getMessages(startMes, total_messages);
	}
	
	public int getMessageCount() throws MessagingException {
		if (!folder.isOpen())
			throw new MessagingException("Already closed folder");
		return folder.getMessageCount();
	}

	public String getUID(Message message) throws MessagingException {

		if (!(folder instanceof IMAPFolder)) {
			throw new MessagingException("Can not support");
		} else {
			IMAPFolder imapFolder = (IMAPFolder) folder;
			long uid = imapFolder.getUID(message);
			// Returns the UID as a decimal string; this works only for IMAP folders.
			return new Long(uid).toString();
		}
	}

	public void closeCurrentFolder() {
		if (folder != null && folder.isOpen()) {
			try {
				folder.close(true);
			} catch (MessagingException e) {
				// ignored
			}
		}
	}

	public Folder getFolder() throws MessagingException {
		return folder;
	}

	public Store getStore() throws MessagingException {
		if (!store.isConnected())
			throw new MessagingException("Already closed store");
		return store;
	}

	public Message [] getUnReadMessages() throws MessagingException{
		Flags seen = new Flags(Flags.Flag.SEEN);
		FlagTerm unseenFlagTerm = new FlagTerm(seen, false);
		// Finds messages in the current folder whose SEEN flag is clear.
		return getFolder().search(unseenFlagTerm);
	}
	
	public void createFolder(String name) throws MessagingException {
		Store imapStore = getStore();
		Folder imapFolder = imapStore.getFolder(name);
		// Creates the folder only when it does not exist yet, as one that holds messages rather
		// than subfolders.
		if (!imapFolder.exists()) {
			imapFolder.create(Folder.HOLDS_MESSAGES);
		}
	}

	public void moveMessage(Message [] messages, Folder sourceFolder, Folder targetFolder) throws MessagingException{
		// Copies the messages, then flags them deleted; they leave the source only when it is
		// expunged, e.g. by a close(true) in setFolder or close.
		sourceFolder.copyMessages(messages, targetFolder);
		sourceFolder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
	}
	
	public boolean hasNewMessage(Folder folder) throws MessagingException {
		return folder.hasNewMessages();
	}
	
	/**
	 * Serves an in-memory byte array as message content; saveDraft uses it for the body.
	 */
	public class ByteArrayDataSource implements DataSource {

		private String type; // content-type

		private byte[] data;

		/**
		 * Create a datasource from a byte array
		 *
		 * @param data bytes of the data
		 * @param type MIME type of data
		 */
		public ByteArrayDataSource(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}

		/**
		 * Create a datasource from a byte array
		 *
		 * @param data bytes of the data
		 */
		public ByteArrayDataSource(byte[] data) {

			this.data = data;
		}


		/**
		 * @param type MIME Type
		 */
		public void setType(String type) {
			this.type = type;
		}

		/* @return content type*/

		public String getContentType() {

			// A null type is reported as application/octet-stream.
			if (type == null)

				return "application/octet-stream";

			else

				return type;

		}

		public InputStream getInputStream() throws IOException {

			// Each call returns a new stream from the start, so the content can be read more than
			// once.
			return new ByteArrayInputStream(data);

		}

		public String getName(){
			return("ByteArrayDataSource");
		}

		public OutputStream getOutputStream() throws IOException {

			// Read-only source: writing is refused.
			throw new IOException("Not Supported");
		}

	}//end nested class ByteArrayDataSource
	
	/**
	 * Expunges and closes the open folder, then moves to the store's root; any failure is
	 * swallowed and the folder may stay the previous one.
	 */
	public void setDefaultFolder() {
		try {
			if( folder != null && folder.isOpen()) {
				folder.close(true);
			}
			folder = store.getDefaultFolder();
		}
		catch(Exception e) {

		}
	}
	
	/**
	 * Errors are rethrown to the caller. The draft is saved only if a matching drafts folder is
	 * found; otherwise nothing happens.
	 */
	public synchronized void saveDraft(String Asunto, String body, String from, String to, String cc, String bcc) throws Exception {

		try {
			MimeMessage msg = new MimeMessage(session);
			new GMailSender(null, null);
			msg.setFrom(new InternetAddress(from));
			msg.setSubject(Asunto);
			// getBytes() uses the platform default charset, and the content is labelled
			// text/plain.
			msg.setDataHandler(new DataHandler(new ByteArrayDataSource(body.getBytes(), "text/plain")));
			
			// Empty recipient strings are skipped; a non-empty one is parsed as a comma-separated
			// address list.
			if(to.length() > 0) {
				msg.setRecipients(Message.RecipientType.TO,
		                InternetAddress.parse(to));
			}
			if(cc.length() > 0) {
				msg.setRecipients(Message.RecipientType.CC,
		                InternetAddress.parse(cc));
			}
			if(bcc.length() > 0) {
				msg.setRecipients(Message.RecipientType.BCC,
		                InternetAddress.parse(bcc));
			}
            // Marks the message as a draft, and saveChanges updates its headers before it is
            // appended.
            msg.setFlag(Flags.Flag.DRAFT, true);
			msg.saveChanges();
			Folder d=null;
			// Looks only at the first top-level folder whose upper-cased name contains "[GMAIL]".
			// Each child is opened read-only briefly, and the first whose name contains
			// "BORRADORES" or "DRAFTS" is chosen.
			for( Folder i : store.getDefaultFolder().list()) {
				if(i.getName().toUpperCase().contains("[GMAIL]")) {
					for( Folder s : i.list()) {
						s.open(Folder.READ_ONLY);
						if( s.getName().toUpperCase().contains("BORRADORES") ||
								s.getName().toUpperCase().contains("DRAFTS")) {
							s.close(false);
							d = s;
							break;
						}else
							s.close(false);
					}
					break;
				}
			}
			if( d != null) {
				Message [] temp = new Message[1];
				temp[0] = msg;
				// Opened read-write for the append, and closed in finally even when the append
				// throws.
				d.open(Folder.READ_WRITE);
				try {
					d.appendMessages(temp);
				} finally {
					d.close(true);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * No-op listener; store notifications are ignored.
	 */
	private class myStoreListener implements StoreListener {

		public void notification(StoreEvent e) {
		}
	}
	
	private class myFolderListener implements FolderListener {
		
		public void folderCreated(FolderEvent ev) {
		}
		
		public void folderDeleted(FolderEvent ev) {
		}
		
		public void folderRenamed(FolderEvent ev) {
		}
	}
	
	
	
}
