package es.cylatro.android.app.ma.email;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends a message through the account's SMTP server over SSL, logging in with the account given
 * to the constructor (which may be null until a message is sent). The server is smtp.gmail.com:465
 * unless the system properties email.smtp.host / email.smtp.port name another.
 */
public class GMailSender extends Authenticator {

	private String user;
	private String password;
	private Session session;

	public GMailSender(String user, String password) {
		this.user = user;
		this.password = password;
		Properties properties = new Properties();
		String port = System.getProperty("email.smtp.port", "465");
		properties.setProperty("mail.transport.protocol", "smtp");
		properties.setProperty("mail.smtp.host", System.getProperty("email.smtp.host", "smtp.gmail.com"));
		properties.setProperty("mail.smtp.auth", "true");
		properties.setProperty("mail.smtp.port", port);
		properties.setProperty("mail.smtp.socketFactory.port", port);
		properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		properties.setProperty("mail.smtp.socketFactory.fallback", "false");
		session = Session.getInstance(properties, this);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	/**
	 * Builds the message as IMAPClient.saveDraft does (text/plain body; to, cc and bcc are
	 * comma-separated lists, an empty one is left out) and sends it. Any failure is thrown.
	 */
	public synchronized void sendMail(String subject, String body, String sender, String recipients, String cc, String bcc) throws Exception {
		MimeMessage msg = new MimeMessage(session);
		msg.setSender(new InternetAddress(sender));
		msg.setFrom(new InternetAddress(sender));
		msg.setSubject(subject);
		msg.setDataHandler(new DataHandler(new ByteArrayDataSource(body.getBytes(), "text/plain")));
		if (recipients.length() > 0) {
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		}
		if (cc.length() > 0) {
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (bcc.length() > 0) {
			msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		Transport.send(msg);
	}
}
