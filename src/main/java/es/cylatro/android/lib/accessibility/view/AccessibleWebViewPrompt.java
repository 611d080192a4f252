/*
 * Shows a dialog for a web page's JavaScript prompt. setParams stores the options and the
 * JsPromptResult, and onCreateView reads them. onCreateView inflates a single-line or multi-line
 * layout, puts the default text in the field and wires speech, preferences and sound from the
 * parent activity. The editor action and the positive button confirm with the field text. The
 * negative button and a dialog cancel cancel the result.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.widget.EditText;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;

public class AccessibleWebViewPrompt extends AccessibleDialog {

	private boolean mMulti = false;
	private JsPromptResult mResult = null;
	private boolean mPassword = false;
	private String mTitle = null;
	private String mDefaultText = null;

	private AccessibleEditView textField = null;
	private AccessibleButton positiveButton = null;
	private AccessibleButton negativeButton = null;

	/**
	 * Must be called before the view is created, since onCreateView reads every one of these
	 * fields.
	 */
	public void setParams(boolean multi,JsPromptResult result,boolean password,String title,String defaultText) {

		mMulti = multi;
		mResult = result;
		mPassword = password;
		mTitle = title;
		mDefaultText = defaultText;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.createAccessibleDialog(inflater, container, savedInstanceState);

		View view = null;

		if ( !mMulti )
			view = inflater.inflate(
				R.layout.accessibility_webviewprompt_singleline, container);
		else
			view = inflater.inflate(
				R.layout.accessibility_webviewprompt_multiline, container);

		setTitle(mTitle);

		textField = (AccessibleEditView) (EditText) view.findViewById(R.id.webviewprompt_textfield);
		textField.setText(mDefaultText);
		textField.setSpeechClient(parentActivity.getSpeechClient());
		textField.setSharedPreferences(parentActivity.getSharedPreferences());
		textField.setSoundManager(parentActivity.getSoundManager());
		// Any editor action, whatever its id, confirms with the current text and closes the
		// dialog.
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				mResult.confirm(textField.getText().toString());
				dismiss();
				return true;
			}
		});
		
		// ORs the password variation onto the input type the layout already gives the field.
		if ( mPassword )
			textField
				.setInputType(textField.getInputType()
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		positiveButton = (AccessibleButton) view
			.findViewById(R.id.webviewprompt_positivebutton);
		positiveButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mResult.confirm(textField.getText().toString());
				dismiss();
			}
		});
		positiveButton.setSpeechClient(parentActivity.getSpeechClient());
		positiveButton.setSharedPreferences(parentActivity.getSharedPreferences());

		negativeButton = (AccessibleButton) view
			.findViewById(R.id.webviewprompt_negativebutton);
		negativeButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mResult.cancel();
				dismiss();
			}
		});

        // Covers a cancel that comes through the dialog rather than a button, so the result is
        // still cancelled.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                mResult.cancel();
            }
        });

		negativeButton.setSpeechClient(parentActivity.getSpeechClient());
		negativeButton.setSharedPreferences(parentActivity.getSharedPreferences());

		return view;
	}

}
