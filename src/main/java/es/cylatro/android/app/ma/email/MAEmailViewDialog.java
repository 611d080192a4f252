/*
 * Shows one email message in a dialog and reports which action the user picked. onCreateView wires
 * the buttons and starts a thread running MessageComposer, which builds an HTML page from the
 * message headers and body and posts it to the web view on the UI thread. Each action stores a
 * BUTTON_* code in button, tells the activity through processDialogAction and dismisses, so the
 * activity can read the code with getButton. setParams has to be called before the view is
 * created, because the composer takes currentMessage at that point.
 */
package es.cylatro.android.app.ma.email;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.util.StringUtils;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleWebView;

import java.io.IOException;
import java.util.Locale;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class MAEmailViewDialog extends AccessibleDialog
{
	public static final int BUTTON_REPLY = 1;
	public static final int BUTTON_REPLY_ALL = 2;
	public static final int BUTTON_PREVIOUS = 3;
	public static final int BUTTON_NEXT = 4;
	public static final int BUTTON_DELETE = 5;
	public static final int BUTTON_FORWARD = 6;

	/**
	 * Last action code, 0 until a button is pressed; the activity reads it after
	 * processDialogAction.
	 */
	private int button = 0;
	
	AccessibleWebView mWebview = null;
	private Thread messageComposer = null;
	private MAEmailActivity mActivity;
	
	protected Message currentMessage = null;
	
	/**
	 * With a null activity the cancel and action callbacks are skipped, but the dialog still
	 * dismisses.
	 */
	public void setParams(Message currentMessage, MAEmailActivity activity)
	{
		this.currentMessage = currentMessage;
		this.mActivity = activity;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.createAccessibleDialog(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.email_view, container);
		
		Button mReplyButton = (Button) view.findViewById(R.id.email_view_reply_button);
		mReplyButton.setOnClickListener(new ReplyButtonListener());
		
		Button mReplyAllButton = (Button) view.findViewById(R.id.email_view_reply_all_button);
		mReplyAllButton.setOnClickListener(new ReplyAllButtonListener());
		
		Button mPreviousMessageButton = (Button) view.findViewById(R.id.email_view_previous_button);
		mPreviousMessageButton.setOnClickListener(new PreviousMessageButtonListener());
		
		Button mNextMessageButton = (Button) view.findViewById(R.id.email_view_next_button);
		mNextMessageButton.setOnClickListener(new NextMessageButtonListener());
		view.findViewById(R.id.email_view_forward_button).setOnClickListener(v -> forward());

		mWebview = (AccessibleWebView) view.findViewById(R.id.email_view_webview);
		
		// Page building runs off the UI thread, and the composer touches views only through
		// runOnUiThread.
		messageComposer = new Thread(new MessageComposer(this.getContext(), currentMessage));
		messageComposer.start();
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (mActivity != null)
			mActivity.processDialogCancel();
		
		super.onCancel(dialog);
	} // onCancel()
	
	/**
	 * The activity is notified before dismiss, so it can read button while the dialog is still
	 * open.
	 */
	private void simulateOnDismiss()
	{
		if (mActivity != null)
			mActivity.processDialogAction();

		dismiss();
	}
	
	public int getButton()
	{
		return button;
	} // getButton()

	/**
	 * Unlike the action methods, this notifies the activity without dismissing the dialog.
	 */
	public void setButton(int button)
	{
		this.button = button;
		
		if (mActivity != null)
			mActivity.processDialogAction();
		
	} // setButton()

	void reply()
	{
		button = BUTTON_REPLY;
		simulateOnDismiss();
	}
	
	void replyAll()
	{
		button = BUTTON_REPLY_ALL;
		simulateOnDismiss();
	}
	
	void forward()
	{
		button = BUTTON_FORWARD;
		simulateOnDismiss();
	}
	
	void previousMessage()
	{
		button = BUTTON_PREVIOUS;
		simulateOnDismiss();
	}
	
	void deleteMessage()
	{
		button = BUTTON_DELETE;
		simulateOnDismiss();
	}
	
	void nextMessage()
	{
		button = BUTTON_NEXT;
		simulateOnDismiss();
	}
	
	private class ReplyButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			reply();
		}
	}

	private class ReplyAllButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			replyAll();
		}
	}

	private class PreviousMessageButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			previousMessage();
		}
	}

	private class NextMessageButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			nextMessage();
		}
	}

	/**
	 * The ampersand is replaced first so the entities added by later replacements are not escaped
	 * again; for example "a<b" becomes "a&lt;b", not "a&amp;lt;b".
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	public final class MessageComposer implements Runnable
	{
		private Context context = null;
		private Message message = null;

		MessageComposer(Context context, Message message)
		{
			this.context = context;
			this.message = message;
		}

		@Override
		public void run()
		{
			// If the dialog is no longer attached to an activity, the thread ends without showing
			// anything.
			final Activity activity = MAEmailViewDialog.this.getActivity();
			if (activity == null)
				return;

			//Pauses the speech engine and removes the current speech task queue.
			((AccessibleListActivity)activity).getSpeechClient().stop(10000);
			((AccessibleListActivity)activity).getSpeechClient().speak(10000, context.getString(R.string.email_opening_message));

			// The progress runnables here and at the end bracket the work. The closing one sits
			// outside the try, so it also runs after a MessagingException.
			activity.runOnUiThread(new MAEmailActivity.MAProgressDialog(context, 1, context.getString(R.string.email_opening_message) + ", " + context.getString(R.string.email_please_wait)));
			
			String subject = new String();
			String html = "<HTML><HEAD></HEAD>";
			html += "<BODY>";
			try
			{
				html += "<table bgcolor=\"#EEEEEE\">";
				html += "<tr>";
				html += "<td colspan=\"2\">";
				html += "<font face=\"verdana\" size=\"2\"><b>";
				html += context.getString(R.string.email_from) + ": " + escapeHtml(MAEmailUtils.getAddressListString(message.getFrom()));
				html += "</b></font>";
				html += "<br>";
				html += "</td>";
				html += "</tr>";

				html += "<tr>";
				html += "<td>";
				html += "<font face=\"verdana\" size=\"2\">";
				html += "<b>" + context.getString(R.string.email_to) + ": </b>";
				html += escapeHtml(MAEmailUtils.getAddressListString(message.getRecipients(Message.RecipientType.TO)));
				html += "</font>";
				html += "</td>";
				
				html += "<td>";
				html += "<font face=\"verdana\" size=\"2\">";
				html += StringUtils.getEventFriendlyString(context, message.getReceivedDate().getTime());
				html += "</font>";
				html += "</td>";
				html += "</tr>";

				html += "<tr>";
				html += "<td colspan=\"2\">";
				html += "<font face=\"verdana\" size=\"2\">";
				html += "<b>" + context.getString(R.string.email_cc) + ": </b>";
				html += escapeHtml(MAEmailUtils.getAddressListString(message.getRecipients(Message.RecipientType.CC)));
				html += "</font>";
				html += "</td>";
				html += "</tr>";

				html += "<tr>";
				html += "<td colspan=\"2\">";
				html += "<font face=\"verdana\" size=\"2\"><b>";
				html += context.getString(R.string.email_subject) + ": " + escapeHtml(message.getSubject());
				html += "</b></font>";
				html += "<br>";
				html += "</td>";
				html += "</tr>";
				html += "</table>";
				html += "<br>";

				// We extract messages recursively
				try
				{
					// An IOException from the body is caught here, so the header table is still
					// shown with an empty body.
					html += extractMessageParts(message.getContent());
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				html += "</BODY></HTML>";

				final String htmlData = html;
				
				// Now update webview data
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mWebview.clearView();			
						// loadData puts the page in a data URL, so '%' and '#' are
						// percent-encoded, '%' first so the '%' in "%23" is not encoded again; an
						// unencoded '#' would cut the page off as a fragment.
						mWebview.loadData(htmlData.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", null);
						mWebview.setSingleColumn(true);
					}
				});
				// The message is marked seen only after the page has been posted; a
				// MessagingException earlier skips this.
				message.setFlag(Flags.Flag.SEEN, true);
			} catch (MessagingException e)
			{
				e.printStackTrace();
			}

			activity.runOnUiThread(new MAEmailActivity.MAProgressDialog(context, 2, ""));
		} // run()


		@SuppressWarnings("unused")
		public String extractMessageParts(Object p)
		{
			String result = "";
			if (p instanceof String)
			{
				String str = (String) p;
				if (isHtmlMessage())
					result += str;
				else
					result += escapeHtml(str).replace("\n", "<br>");
			}
			else if (p instanceof MimeMultipart)
			{
				MimeMultipart mp = (MimeMultipart) p;
				try
				{
					// The loop runs inside one try, so an exception from any part stops it, and
					// only the text gathered from earlier parts is returned.
					for (int i = 0; i < mp.getCount(); i++)
					{
						BodyPart bp = mp.getBodyPart(i);
						//if is html, save contents of the body
						if (bp.isMimeType("text/html"))
							result += bp.getContent().toString();
						else if (bp.isMimeType("text/plain") && !mp.getContentType().toLowerCase(Locale.ROOT).startsWith("multipart/alternative"))
							result += escapeHtml(bp.getContent().toString()).replace("\n", "<br>");
						else if (bp.isMimeType("multipart/*")) // Check for multiparts in nested content
							result += extractMessageParts(bp.getContent());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return result;
		} // extractMessageParts()

		private boolean isHtmlMessage()
		{
			try
			{
				// If the type can't be read, the body is treated as plain text and escaped.
				return message.isMimeType("text/html");
			}
			catch (MessagingException e)
			{
				return false;
			}
		}
	} // MessageComposer
} // class MAEmailViewDialog
