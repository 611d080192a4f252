package es.cylatro.android.app.ma.email;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.view.AccessibleDialog;

public class MAEmailPreferencesDialog extends AccessibleDialog
{
	/**
	 * Email address edit.
	 */
	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;
	private MAEmailActivity parentContext = null;


	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.createAccessibleDialog(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.email_login_view, container);
		
		parentContext = (MAEmailActivity) getActivity();
		
		// Set up the login form.
		mEmailView = (EditText) view.findViewById(R.id.email);

		mPasswordView = (EditText) view.findViewById(R.id.password);
		mPasswordView
			.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView textView, int id,
						KeyEvent keyEvent)
				{
					if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL)
					{
						attemptLogin();
						return true;
					}
					return false;
				}
			});

		Button mSignInButton = (Button) view.findViewById(R.id.email_sign_in_button);
		mSignInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});
		
		Button mCancelButton = (Button) view.findViewById(R.id.email_cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});
		
		return view;
	} // onCreateView()

	/**
	 * Validates the login form and saves the account specified by it.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and nothing is saved.
	 */
	private void attemptLogin()
	{
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password, if the user entered one.
		if (!TextUtils.isEmpty(password) && !isPasswordValid(password))
		{
			mPasswordView.setError(getString(R.string.access_asr_errorunknown));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email))
		{
			mEmailView.setError(getString(R.string.access_asr_errorunknown));
			focusView = mEmailView;
			cancel = true;
		}
		else if (!isEmailValid(email))
		{
			mEmailView.setError(getString(R.string.access_asr_errorunknown));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel)
		{
			// There was an error; don't save and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else
		{
			parentContext.setNewEmailConfig(email, password);
			dismiss();
		}
		
	} // attemptLogin()

	private boolean isEmailValid(String email)
	{
		return email.contains("@");
	}


	private boolean isPasswordValid(String password)
	{
		return password.length() > 0;
	}
} // class MAEmailPreferencesDialog
