/*
 * Shows a dialog holding the text of open-source licenses and reads it aloud. onCreateView
 * inflates the layout, joins each entry's title and raw-resource text into one string, puts it in
 * the edit view and wires the OK button to dismiss. onStart posts a message that, one second
 * later, speaks the title and reads the text from the top, through the speech client of the
 * hosting activity.
 */
package es.cylatro.android.lib.accessibility.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;

import java.io.InputStream;
import java.util.Vector;

public class AccessibleOpenSourceLicensesDialog extends AccessibleDialog
{
	/**
	 * Pairs a string resource for the title with a raw resource holding the license text.
	 */
	private class LicenseEntry
	{
		public int titleResId;
		public int textResId;
		
		LicenseEntry(int _titleResId,int _textResId)
		{
			titleResId = _titleResId;
			textResId = _textResId;
		}
	}
	
	private Activity activity;
	private Handler handler;
	private AccessibleEditView mEdit;
	private Vector<LicenseEntry> licenses = new Vector<LicenseEntry>();
	
	public int getLicenseCount()
	{
		return licenses.size();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.createAccessibleDialog(inflater,container,savedInstanceState);
		
		View mainView = inflater.inflate(R.layout.accessibility_opensource,container);

		this.licenses.add(new LicenseEntry(R.string.access_opensource_liblouisname,R.raw.liblouislicense));
		
		activity = this.getActivity();
		
		mEdit = (AccessibleEditView)mainView.findViewById(R.id.accessibility_opensource_text);
		
		Button okbutton = (Button) mainView.findViewById(R.id.accessibility_opensource_okbutton);
		okbutton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				AccessibleOpenSourceLicensesDialog.this.dismiss();
			}
		});
		
		try
		{
			String text = "";

			// The combined text is each title, a blank line, the license body, then another blank
			// line, in list order.
			for(LicenseEntry license:this.licenses)
			{
				text += activity.getString(license.titleResId) + "\n\n";

				InputStream inputStream = activity.getResources().openRawResource(license.textResId);
				// Reads in chunks sized by available() until it reports zero; the bytes are turned
				// into a String with the platform default charset.
				while(inputStream.available() > 0)
				{
					byte[] buffer = new byte[inputStream.available()];
	
					inputStream.read(buffer);
					text += new String(buffer);
				}
	
				inputStream.close();
				
				text += "\n\n";
			}
			
			// Tab characters are removed from the whole combined text.
			text = text.replaceAll("\t", "");
			
	        EditText edit = ((EditText)mainView.findViewById(R.id.accessibility_opensource_text));
	    	
	        edit.setText(text);
	        edit.requestFocus(1234);
		}
		catch(Exception e)
		{
		}
	  
		// Created here, so onStart relies on onCreateView having run first, as the fragment
		// lifecycle ensures.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				AccessibleOpenSourceLicensesDialog.this.speakContents();
			}
		};
		return mainView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Removing any queued message first keeps a restart from queueing a second read-out.
		this.handler.removeMessages(1);
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = this;
		this.handler.sendMessageDelayed(msg,1000);
	}
	
	private void speakContents()
	{
		// The host activity must implement AccessibleActivity, or this cast throws.
		AccessibleActivity accessibleActivity = (AccessibleActivity)activity;
		SpeechClient speechClient = accessibleActivity.getSpeechClient();
		
		speechClient.stop(10000);
					
		speechClient.speak(10000,activity.getString(R.string.access_opensource_title));

		this.setTitle(activity.getString(R.string.access_opensource_title));
		
		mEdit.readFromTop();
	}
	

}
