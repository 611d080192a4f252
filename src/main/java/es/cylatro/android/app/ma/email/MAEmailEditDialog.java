/*
 * Shows an accessible dialog for writing, replying to or forwarding an email, with To, CC, BCC,
 * subject and body fields and buttons to pick contacts, send, save as a draft or discard. Values
 * can be given before the view exists; onCreateView then fills the fields from sTo and from the
 * stored message. Send, save and discard each copy the field texts into the string fields, record
 * a BUTTON_* code, notify MAEmailActivity through processDialogAction and then dismiss. The
 * activity can then read the outcome through getButton and the getters. setParams must be called
 * before any button is pressed, because the message boxes and the spoken notices use its objects
 * without a null check.
 */
package es.cylatro.android.app.ma.email;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class MAEmailEditDialog extends AccessibleDialog
{

	/**
	 * Outcome codes stored in button and returned by getButton; button stays 0 until one of these
	 * is recorded.
	 */
	public static final int BUTTON_SEND = 1;
	public static final int BUTTON_SAVE_AS_DRAFT = 2;
	public static final int BUTTON_DISCARD = 3;

	/**
	 * Request codes for the contacts picker, one per button, so the three picks come back to the
	 * activity with different request codes.
	 */
	public static final int EMAIL_PICK_CONTACT_RECIPIENT = 1;
	public static final int EMAIL_PICK_CONTACT_CC = 2;
	public static final int EMAIL_PICK_CONTACT_BCC = 3;

	private int button = 0;
	private String sTo = "";
	private String sCC = "";
	private String sBCC = "";
	private String sSubject = "";
	private String sBody = "";
	/**
	 * Captured by backupDialogValues; CC and BCC count in validation, in the empty-field check and
	 * in hasContent only when this is true.
	 */
	private boolean sCCBCCVisible = false;
	/**
	 * Both of these are rebuilt from scratch on every updateValidAddresses call, and
	 * checkForSending reads them right after.
	 */
	private boolean sHaveValidAddress = false;
	private String sInvalidAddresses = "";
	private Message msgToEdit = null;
	/**
	 * Read once by setMsgToEdit: when true the recipient fields are left untouched and the flag is
	 * reset to false.
	 */
	private boolean mIsForward = false;

	private AccessibleActivityUtil accessibleActivityUtil = null;
	private View mView = null;
	private MAEmailActivity mActivity = null; 

	/**
	 * Neither reference is checked before use in send, SaveAsDraft, Discard or the message boxes,
	 * so this must run before the user can press a button.
	 */
	public void setParams(AccessibleActivityUtil accessibleActivityUtil, MAEmailActivity accessibleActivity)
	{
		this.accessibleActivityUtil = accessibleActivityUtil;
		mActivity = accessibleActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.createAccessibleDialog(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.email_edit, container);
		((Button)mView.findViewById(R.id.email_edit_add_recipient_button)).setOnClickListener(new AddRecipientButtonListener());
		((Button)mView.findViewById(R.id.email_edit_add_cc_button)).setOnClickListener(new AddCCButtonListener());
		((Button)mView.findViewById(R.id.email_edit_add_bcc_button)).setOnClickListener(new AddBCCButtonListener());
		((Button)mView.findViewById(R.id.email_edit_send_button)).setOnClickListener(new SendButtonListener());
		((Button)mView.findViewById(R.id.email_edit_save_as_draft_button)).setOnClickListener(new SaveAsDraftButtonListener());
		((Button)mView.findViewById(R.id.email_edit_discard_button)).setOnClickListener(new DiscardButtonListener());
		((AccessibleEditView)mView.findViewById(R.id.email_edit_subject)).setMustJumpOnEnter(true);
		// The values given before the view existed
		((EditText)mView.findViewById(R.id.email_edit_to)).setText(sTo);
		// Re-applies a message stored before the view existed; this also consumes a pending
		// forward flag.
		setMsgToEdit(msgToEdit);

		return mView;
	}
	
	public void toggleVisibility()
	{
		// Only the CC field's visibility is checked, since CC, BCC and their add buttons always
		// change together.
		int visibility = (((EditText)mView.findViewById(R.id.email_edit_cc)).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		changeCCBCCVisibilityTo(visibility);
	}
	
	private void changeCCBCCVisibilityTo(int visibility)
	{
		EditText ccEditView = (EditText)mView.findViewById(R.id.email_edit_cc);
		Button addCCButton = (Button)mView.findViewById(R.id.email_edit_add_cc_button);
		EditText bccEditView = (EditText)mView.findViewById(R.id.email_edit_bcc);
		Button addBCCButton = (Button)mView.findViewById(R.id.email_edit_add_bcc_button);
		// Returning early leaves the focus links as they are when nothing changes.
		if (visibility == ccEditView.getVisibility())
			return;
		ccEditView.setVisibility(visibility);
		addCCButton.setVisibility(visibility);
		bccEditView.setVisibility(visibility);
		addBCCButton.setVisibility(visibility);
		Button addRecipientButton = (Button)mView.findViewById(R.id.email_edit_add_recipient_button);
		EditText subjectEditView = (EditText)mView.findViewById(R.id.email_edit_subject);
		// Rewires keyboard focus so navigation skips hidden fields: while visible, down from the
		// add-recipient button goes to CC and up from the subject goes to the add-BCC button;
		// while hidden, those two link to each other directly.
		if (visibility == View.VISIBLE)
		{
			addRecipientButton.setNextFocusDownId(ccEditView.getId());
			addRecipientButton.setNextFocusRightId(ccEditView.getId());
			subjectEditView.setNextFocusUpId(addBCCButton.getId());
			subjectEditView.setNextFocusLeftId(addBCCButton.getId());
		}
		else
		{
			addRecipientButton.setNextFocusDownId(subjectEditView.getId());
			addRecipientButton.setNextFocusRightId(subjectEditView.getId());
			subjectEditView.setNextFocusUpId(addRecipientButton.getId());
			subjectEditView.setNextFocusLeftId(addRecipientButton.getId());			
		}
	}
	/**
	 * Notifies the MAEmailActivity that the dialog has been cancelled.
	 */
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		if (mActivity != null) mActivity.processDialogCancel();
		super.onCancel(dialog);
	}
	
	/**
	 * Notifies the MAEmailActivity that the dialog action has to be processed
	 * and dismisses the dialog.
	 */
	private void simulateOnDismiss()
	{
		if (mActivity != null) mActivity.processDialogAction();
		dismiss();
	}
	
	public int getButton()
	{
		return button;
	}
	/**
	 * Simulates that a button click has been made in the dialog and notifies the MAEmailActivity about
	 * the dialog action.
	 * 
	 * @param button the action done over the dialog (as a button click).
	 */
	public void setButton(int button)
	{
		// Unlike simulateOnDismiss, this notifies the activity but leaves the dialog open.
		this.button = button;
		if (mActivity != null) mActivity.processDialogAction();
	}

	public void setTo(String to)
	{
		sTo = to;
		((EditText)mView.findViewById(R.id.email_edit_to)).setText(to);
	}
	
	public void appendTo(String to)
	{
		sTo  = ((EditText)mView.findViewById(R.id.email_edit_to)).getText().toString();
		if (sTo.length() > 0)
			sTo += ",";
		sTo += to;

		((EditText)mView.findViewById(R.id.email_edit_to)).setText(sTo);
	}

	/**
	 * Returns the last value set, appended or backed up, not the live field text.
	 */
	public String getTo()
	{
		return sTo;
	}

	public void setCC(String cc)
	{
		sCC = cc;
		((EditText)mView.findViewById(R.id.email_edit_cc)).setText(cc);
	}

	public void appendCC(String cc)
	{
		sCC  = ((EditText)mView.findViewById(R.id.email_edit_cc)).getText().toString();
		// CC and BCC join entries with ", " while appendTo uses "," alone; updateValidAddresses
		// trims each entry, so both forms validate.
		if (sCC.length() > 0)
			sCC += ", ";
		sCC += cc;
		((EditText)mView.findViewById(R.id.email_edit_cc)).setText(sCC);
	}

	public String getCC()
	{
		return sCC;
	}
	
	public void setBCC(String bcc)
	{
		sBCC = bcc;
		((EditText)mView.findViewById(R.id.email_edit_bcc)).setText(bcc);
	}

	public void appendBCC(String bcc)
	{
		sBCC  = ((EditText)mView.findViewById(R.id.email_edit_bcc)).getText().toString();
		if (sBCC.length() > 0)
			sBCC += ", ";
		sBCC += bcc;
		((EditText)mView.findViewById(R.id.email_edit_bcc)).setText(sBCC);
	}

	public String getBCC()
	{
		return sBCC;
	}
	
	public void setSubject(String subject)
	{
		sSubject = subject;
		((EditText)mView.findViewById(R.id.email_edit_subject)).setText(subject);
	}
	
	public String getSubject()
	{
		return sSubject;
	}

	public void setBody(String body)
	{
		sBody = body;
		((EditText)mView.findViewById(R.id.email_edit_body)).setText(body);
	}
	
	public String getBody()
	{
		return sBody;
	}
	
	/**
	 * A String is returned as is; for a multipart, the text/plain parts are joined in order,
	 * nested multiparts are handled recursively, and other parts such as HTML or attachments are
	 * skipped. Any other content type gives "".
	 */
	private String extractBodyText(Object content)
	{
		String timestamp = "";
		if (content instanceof String)
			timestamp = (String) content;
		else if (content instanceof MimeMultipart)
		{
			try
			{
				for (int i = 0; i < ((MimeMultipart) content).getCount(); i++)
				{
					BodyPart p = ((MimeMultipart)content).getBodyPart(i);
					if (p.isMimeType("text/plain"))
					{
						timestamp += p.getContent().toString();
						continue;
					}
					if (p.isMimeType("multipart/*"))
						timestamp += extractBodyText(p.getContent());
				}
			}
			catch (MessagingException e)
			{
				// After an exception, the text gathered from the earlier parts is still returned.
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return timestamp;
	}
	
	/**
	 * Before the view exists the recipients are only kept, and onCreateView puts them in the To field.
	 */
	public void setMsgWithExtras(String body)
	{
		sTo = body;
		if (mView != null)
			((EditText)mView.findViewById(R.id.email_edit_to)).setText(body);
	}
	
	/**
	 * A null message clears the stored one and leaves the fields as they are. Recipients are
	 * filled into the views only, not into sTo/sCC/sBCC. Before the view exists the message is only
	 * kept, and onCreateView fills the fields from it.
	 */
	public void setMsgToEdit(Message msg)
	{
		msgToEdit = msg;
		if ((msgToEdit == null) || (mView == null))
			return;
		try
		{
			// These locals shadow the fields, so sTo, sCC and sBCC keep their previous values.
			String sTo = MAEmailUtils.getAddressListString(msg.getRecipients(Message.RecipientType.TO));
			String sCC = MAEmailUtils.getAddressListString(msg.getRecipients(Message.RecipientType.CC));
			String sBCC = MAEmailUtils.getAddressListString(msg.getRecipients(Message.RecipientType.BCC));
			if(mIsForward == false)
			{
				((EditText)mView.findViewById(R.id.email_edit_to)).setText(sTo);
				// The CC/BCC row is opened only when the message has CC or BCC addresses;
				// otherwise its visibility is left unchanged.
				if (!TextUtils.isEmpty(sCC) || !TextUtils.isEmpty(sBCC))
				{
					changeCCBCCVisibilityTo(View.VISIBLE);
					((EditText)mView.findViewById(R.id.email_edit_cc)).setText(sCC);
					((EditText)mView.findViewById(R.id.email_edit_bcc)).setText(sBCC);
				}
			}
			else
				mIsForward = false;

			((EditText)mView.findViewById(R.id.email_edit_subject)).setText(msg.getSubject());
			// Body extraction has its own catch, so an unreadable body leaves the field empty
			// while the subject and recipients already filled in stay.
			String sBody = "";
			try
			{
				sBody += extractBodyText(msg.getContent());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			((EditText)mView.findViewById(R.id.email_edit_body)).setText(sBody);
		}
		catch (Exception e)
		{
			// Any other failure stops filling at that step; fields set before it keep their new
			// text.
			e.printStackTrace();
		}
	}
	
	/**
	 * Plain text has its newlines turned into <br>; for a multipart, only text/html parts are
	 * joined, with nested multiparts handled recursively.
	 */
	public String extractMessageParts(Object content)
	{
		String timestamp="";
		if(content instanceof String)
				timestamp = ((String)content).replace("\n", "<br>");
		else if(content instanceof MimeMultipart)
		{
			MimeMultipart mmp=(MimeMultipart)content;
	        
			try
			{
				for(int i = 0; i < mmp.getCount(); i++)
				{
					BodyPart p=mmp.getBodyPart(i);
					if(p.isMimeType("text/html"))
					{    
						// "%" is escaped first so the "%" signs added by the later replacements
						// are not escaped again. For example "50% #1?" becomes "50%25 %231%3f".
						timestamp += p.getContent().toString().replace("%","%25").replace("#","%23").replace("\\","%5C").replace("?","%3f");   
					}
					else if(p.isMimeType("multipart/*"))
					{
						timestamp += extractMessageParts(p.getContent());
					}
				}
			}
			catch(Exception e)
           {
               e.printStackTrace();
           } 
		}
		return timestamp;    
	}
	
	public Message getMsgToEdit()
	{
		return msgToEdit;
	}
	
	private class AddRecipientButtonListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// An explicit component in the contacts package with the "email" filter; without an
			// activity the click does nothing.
			Intent i = new Intent();
			i.setClassName("es.cylatro.android.app.ma.contacts",
					"es.cylatro.android.app.ma.contacts.MAContactsPickerActivity");
			i.putExtra("filter", "email");
			if (mActivity != null)
				mActivity.startActivityForResult(i, EMAIL_PICK_CONTACT_RECIPIENT);
		}

	}

	private class AddCCButtonListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Intent i = new Intent();
			i.setClassName("es.cylatro.android.app.ma.contacts",
					"es.cylatro.android.app.ma.contacts.MAContactsPickerActivity");
			i.putExtra("filter", "email");
			if (mActivity != null)
				mActivity.startActivityForResult(i, EMAIL_PICK_CONTACT_CC);
		}

	}

	private class AddBCCButtonListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Intent i = new Intent();
			i.setClassName("es.cylatro.android.app.ma.contacts",
					"es.cylatro.android.app.ma.contacts.MAContactsPickerActivity");
			i.putExtra("filter", "email");
			if (mActivity != null)
				mActivity.startActivityForResult(i, EMAIL_PICK_CONTACT_BCC);
		}

	}

	private class SendButtonListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			checkForSending();
		}

	}
	
	private void checkForSending()
	{
		// Field values are copied first because validation and the empty-field check read only the
		// string fields. Hard errors (no valid address, or any invalid one) stop the send before
		// the softer empty-field confirmation is offered.
		backupDialogValues();
		updateValidAddresses();
		if (!sHaveValidAddress)
		{
			informCannotSend(getString(R.string.email_cannot_send_need_recipient));
			return;
		}
		if (!TextUtils.isEmpty(sInvalidAddresses))
		{
			informCannotSend(getString(R.string.email_cannot_send_bad_recipient, sInvalidAddresses));
			return;
		}
		String emptyFields = getEmptyFields();
		if (!TextUtils.isEmpty(emptyFields))
			askConfirmSend(emptyFields);
		else
			send();
	}
	
	private void send()
	{
		mActivity.getSpeechClient().speak(10000, getString(R.string.email_sent));
		// The code is set before simulateOnDismiss because that call notifies the activity, which
		// can then read getButton.
		button = BUTTON_SEND;
		simulateOnDismiss();
	}

	private class SaveAsDraftButtonListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			SaveAsDraft();
		}

	}

	private class DiscardButtonListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Discard();
		}

	}

	private void backupDialogValues()
	{
		sTo = ((EditText)mView.findViewById(R.id.email_edit_to)).getText().toString();
		// While CC/BCC are hidden, sCC and sBCC keep whatever was set earlier instead of the field
		// text.
		sCCBCCVisible = (((EditText)mView.findViewById(R.id.email_edit_cc)).getVisibility() == View.VISIBLE);
		if (sCCBCCVisible)
		{
			sCC = ((EditText)mView.findViewById(R.id.email_edit_cc)).getText().toString();
			sBCC = ((EditText)mView.findViewById(R.id.email_edit_bcc)).getText().toString();
		}
		sSubject = ((EditText)mView.findViewById(R.id.email_edit_subject)).getText().toString();
		sBody = ((EditText)mView.findViewById(R.id.email_edit_body)).getText().toString();
	}

	private boolean updateValidAddresses()
	{
		sInvalidAddresses = "";
		sHaveValidAddress = false;
		if (!TextUtils.isEmpty(sTo))
		{
			String[] addresses = sTo.split(",|;|:");
	
			for (String address : addresses)
			{
				if (address.contains("<") && address.contains(">"))
				{
					int start = address.indexOf("<") + 1;
					int end = address.indexOf(">");
					// If ">" comes before "<", the entry is left whole and checked as typed.
					if (start < end)
						address = address.substring(start, end);
				}
				address = address.trim();
				// One valid address in To, CC or BCC is enough for sHaveValidAddress, but any
				// single invalid entry still blocks sending through sInvalidAddresses.
				if (isValidEmail(address))
					sHaveValidAddress = true;
				else
				{
					if (!TextUtils.isEmpty(sInvalidAddresses))
						sInvalidAddresses += ", ";
					sInvalidAddresses += address;
				}
			}
		}
		
		// CC and BCC are parsed the same way as To, but only while their fields are shown.
		if (sCCBCCVisible)
		{
			if (!TextUtils.isEmpty(sCC))
			{
				String[] addresses = sCC.split(",|;|:");
	
				for (String address : addresses)
				{
					if (address.contains("<") && address.contains(">"))
					{
						int start = address.indexOf("<") + 1;
						int end = address.indexOf(">");
						if (start < end)
							address = address.substring(start, end);
					}
					address = address.trim();
					if (isValidEmail(address))
						sHaveValidAddress = true;
					else
					{
						if (!TextUtils.isEmpty(sInvalidAddresses))
							sInvalidAddresses += ", ";
						sInvalidAddresses += address;
					}
				}
			}
			if (!TextUtils.isEmpty(sBCC))
			{
				String[] addresses = sBCC.split(",|;|:");
	
				for (String address : addresses)
				{
					if (address.contains("<") && address.contains(">"))
					{
						int start = address.indexOf("<") + 1;
						int end = address.indexOf(">");
						if (start < end)
							address = address.substring(start, end);
					}
					address = address.trim();
					if (isValidEmail(address))
						sHaveValidAddress = true;
					else
					{
						if (!TextUtils.isEmpty(sInvalidAddresses))
							sInvalidAddresses += ", ";
						sInvalidAddresses += address;
					}
				}
			}
		}
		return sHaveValidAddress;
	}
	
	private final boolean isValidEmail(CharSequence target)
	{
	    // Null or empty input is rejected before matching against Android's built-in email address
	    // pattern.
	    return ((target != null) && (!TextUtils.isEmpty(target)) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
	}

	/**
	 * Builds a ", "-separated list of localized field names to show in the send confirmation. With
	 * only the subject and body empty it gives the subject name, ", ", then the message-text name.
	 * CC and BCC are named together, and only when both are shown and both are empty.
	 */
	private String getEmptyFields()
	{
		String emptyFields = "";
		if (TextUtils.isEmpty(sTo))
			emptyFields += getString(R.string.email_to);
		if (sCCBCCVisible && TextUtils.isEmpty(sCC) && TextUtils.isEmpty(sBCC))
		{
			if (!TextUtils.isEmpty(emptyFields))
				emptyFields += ", ";
			emptyFields += getString(R.string.email_cc) + ", " + getString(R.string.email_bcc);
		}
		if (TextUtils.isEmpty(sSubject))
		{
			if (!TextUtils.isEmpty(emptyFields))
				emptyFields += ", ";
			emptyFields += getString(R.string.email_subject);
		}
		if (TextUtils.isEmpty(sBody))
		{
			if (!TextUtils.isEmpty(emptyFields))
				emptyFields += ", ";
			emptyFields += getString(R.string.email_message_text);
		}
		return emptyFields;
	}
	
	private boolean hasContent()
	{
		// Decides whether discarding asks for confirmation; hidden CC/BCC text does not count.
		return (!TextUtils.isEmpty(sTo) || !TextUtils.isEmpty(sSubject) || !TextUtils.isEmpty(sBody) ||
				(sCCBCCVisible && !TextUtils.isEmpty(sCC)) || (sCCBCCVisible && !TextUtils.isEmpty(sBCC)));
	}
	
	private void informCannotSend(String message)
	{
		// A single OK button whose handler does nothing, so the edit dialog stays open for
		// corrections.
		accessibleActivityUtil.messageBox(0, "", message,
				getString(android.R.string.ok), null,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}, null, true);
	}
	/**
	 * Yes sends as is; No does nothing, leaving the dialog open.
	 */
	private void askConfirmSend(String emptyFields)
	{
		accessibleActivityUtil.messageBox(0, "",
				getString(R.string.email_confirm_send_empty_fields, emptyFields),
				getString(android.R.string.yes), getString(android.R.string.no),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						send();
					}
				},
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}, false);
	}
	/**
	 * Saving skips all address and empty-field checks; the values are backed up before the code is
	 * set and the activity notified.
	 */
	private void SaveAsDraft()
	{
		mActivity.getSpeechClient().speak(10000, getString(R.string.email_saved_as_draft));
		backupDialogValues();
		button = BUTTON_SAVE_AS_DRAFT;
		simulateOnDismiss();
	}
	private void Discard()
	{
		backupDialogValues();
		// Only a dialog with content asks for confirmation; an empty one is discarded at once.
		if (hasContent())
		{
			accessibleActivityUtil.messageBox(0, "",
					getString(R.string.email_are_you_sure_to_discard),
					getString(android.R.string.yes), getString(android.R.string.no),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							mActivity.getSpeechClient().speak(10000, getString(R.string.email_discarded));
							button = BUTTON_DISCARD;
							simulateOnDismiss();
						}
					},
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}, true);
		}
		else
		{
			mActivity.getSpeechClient().speak(10000, getString(R.string.email_discarded));
			button = BUTTON_DISCARD;
			simulateOnDismiss();
		}
	}
	
	/**
	 * Must be set before setMsgToEdit (or before the view is created when the message is stored
	 * early), since that call consumes and clears the flag.
	 */
	public void setIsForward(boolean isForward)
	{
	 	this.mIsForward = isForward;
	}

}
