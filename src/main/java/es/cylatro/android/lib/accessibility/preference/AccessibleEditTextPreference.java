/*
 * Swaps the stock edit-text preference dialog's text field and buttons for accessible versions
 * once the dialog is shown, and copies the typed text back into the preference's own EditText when
 * the dialog closes positively. The constructor takes the hosting AccessiblePreferenceActivity and
 * reads a password attribute. showDialog then wires the replacement views to that activity's
 * speech, braille and sound services, chains their focus, retargets the activity's input manager
 * to the dialog window and announces the dialog. onDialogClosed saves the value and then notifies
 * the activity through onDialogDismissed.
 */
package es.cylatro.android.lib.accessibility.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;

/**
 * This customized version of the EditTextPreference
 * allows for creating accessible EditText preftences
 * that can be used in the system preferences. This class
 * replaces the normal standard views for the accessible ones.
 * You can use this class in your application without 
 * further information. The <code>AccessiblePreferenceActivity</code> 
 * subclasses of the library are in charge of setup all
 * the required functionalities to these new EditTextPreference 
 * subclasses.
 *
 * 
 */
public class AccessibleEditTextPreference extends
		EditTextPreference {
	/**
	 * Source of every accessibility service used here; the constructor's cast means the context
	 * must be an AccessiblePreferenceActivity, or construction throws ClassCastException.
	 */
	private AccessiblePreferenceActivity parent = null;
	private AccessibleEditView editText = null;

	/**
	 * The original buttons are kept after they leave the layout because the replacement buttons
	 * and the editor action forward their clicks to them, so the base dialog's button handling
	 * still runs.
	 */
	private Button oldPositiveButton = null;
	private Button oldNegativeButton = null;

	private AlertDialog promptDialog = null;

	private AccessibilityInputManager accessibilityInputManager = null;

	private Context context = null;
	
	/**
	 * Set only from the XML attributes; showDialog uses it to choose between password input with
	 * masking and plain text input.
	 */
	private boolean bPassword              = false;
	
	/**
	 * CONSTRUCTOR
	 * @param newContext
	 * @param attrs
	 */
	public AccessibleEditTextPreference(Context newContext,
			AttributeSet attrs) {
		super(newContext, attrs);
		
		int count = attrs.getAttributeCount();
		
		context = newContext;
		parent = (AccessiblePreferenceActivity) newContext;
		
		for(int i = 0; i<count; i++)
		{
			// Both the name and the value are compared ignoring case, so password="TRUE" also
			// counts, and the loop stops at the first match.
			if(attrs.getAttributeName(i).equalsIgnoreCase("password") && attrs.getAttributeValue(i).equalsIgnoreCase("true"))
			{
				bPassword = true;
				break;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.EditTextPreference#showDialog(android.os.Bundle)
	 */
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		// getDialog can return null, in which case no view is replaced and the input manager is
		// not retargeted.
		this.promptDialog = (AlertDialog) this.getDialog();

		if (this.promptDialog != null) {

			// The message view must be an AccessibleEditView for this cast to succeed; it starts
			// with the current text of the preference's own EditText, or empty if there is none.
			this.editText = (AccessibleEditView) this.promptDialog
					.findViewById(R.id.message);

			this.editText.setText((this.getEditText() != null) ? this
					.getEditText().getText() : "");
			this.editText.setSpeechClient(this.parent.getSpeechClient());
			this.editText.setBrailleClient(this.parent.getBrailleClient());
			this.editText.setSoundManager(this.parent.getSoundManager());
			this.editText.setSharedPreferences(this.parent.getSharedPreferences());
			
			if(bPassword) {
				this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				this.editText.setTransformationMethod(new PasswordTransformationMethod());
			} else {
				this.editText.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			// The cursor is moved to the end and then all text is selected, so typing replaces the
			// previous value at once.
			this.editText.moveToBottom();
			
			this.editText.selectAll();

			this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {

					// Any editor action, such as Done or Enter, acts as a press of the original
					// positive button and closes the dialog with a positive result.
					oldPositiveButton.performClick();

					return true;
				}

			});

			AccessibleButton abPos = null;
			this.oldPositiveButton = this.promptDialog
					.getButton(DialogInterface.BUTTON_POSITIVE);

			if (this.oldPositiveButton != null) {

				// The replacement copies the layout params, text and id of the original and is
				// added to the same parent before the original is removed, so it takes the same
				// place and the focus links below can refer to it by id.
				abPos = new AccessibleButton(
						context,
						null);
				abPos.setLayoutParams(this.oldPositiveButton
						.getLayoutParams());
				abPos.setText(this.oldPositiveButton.getText());
				abPos.setId(this.oldPositiveButton.getId());
				this.oldPositiveButton.setVisibility(View.INVISIBLE);

				((ViewGroup) this.oldPositiveButton.getParent()).addView(abPos);
				((ViewGroup) this.oldPositiveButton.getParent())
						.removeView(this.oldPositiveButton);

				abPos.setSpeechClient(this.parent.getSpeechClient());
				abPos.setBrailleClient(this.parent.getBrailleClient());

				abPos.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						oldPositiveButton.performClick();

					}

				});

				// Focus runs from the edit field to the positive button going down or right, and
				// back going up or left.
				this.editText.setNextFocusDownId(abPos.getId());
				this.editText.setNextFocusRightId(abPos.getId());
				abPos.setNextFocusUpId(this.editText.getId());
				abPos.setNextFocusLeftId(this.editText.getId());
			}

			this.oldNegativeButton = this.promptDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

			if (this.oldNegativeButton != null) {

				AccessibleButton abNeg = new AccessibleButton(
						context,
						null);
				abNeg.setLayoutParams(this.oldNegativeButton.getLayoutParams());
				abNeg.setText(this.oldNegativeButton.getText());
				abNeg.setId(this.oldNegativeButton.getId());
				this.oldNegativeButton.setVisibility(View.INVISIBLE);

				((ViewGroup) this.oldNegativeButton.getParent()).addView(abNeg);
				((ViewGroup) this.oldNegativeButton.getParent())
						.removeView(this.oldNegativeButton);

				abNeg.setSpeechClient(this.parent.getSpeechClient());
				abNeg.setBrailleClient(this.parent.getBrailleClient());

				abNeg.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						oldNegativeButton.performClick();

					}

				});

				// Without a positive button, the negative button is linked straight to the edit
				// field, so the chain has no gap.
				if (abPos != null) {
					abPos.setNextFocusDownId(abNeg.getId());
					abPos.setNextFocusRightId(abNeg.getId());
					abNeg.setNextFocusUpId(abPos.getId());
					abNeg.setNextFocusLeftId(abPos.getId());
				} else {
					this.editText.setNextFocusDownId(abNeg.getId());
					this.editText.setNextFocusRightId(abNeg.getId());
					abNeg.setNextFocusUpId(this.editText.getId());
					abNeg.setNextFocusLeftId(this.editText.getId());
				}
			}

			SpeechClient tts = this.parent.getSpeechClient();
			this.accessibilityInputManager = this.parent.getAccessibilityInputManager();

			// The activity's top-level view and review cursor element are cleared before the
			// manager is pointed at the dialog window and decor view, so input and review move to
			// the dialog.
			this.accessibilityInputManager.setTopLevelAccesibleView(null);
			this.accessibilityInputManager.getReviewCursor().setTopLevelReviewCursorElement(null);
			this.accessibilityInputManager.setEventWindow(this.promptDialog.getWindow());
			this.accessibilityInputManager.setView((ViewGroup) this.promptDialog.getWindow().getDecorView());

			if (tts != null) {
				String title = null;

				if (this.getDialogTitle() != null)
					title = this.getDialogTitle().toString();

				// The same value 15 is passed to stop and to both speak calls; stopping first cuts
				// off any speech in progress before the title and the dialog name are spoken.
				tts.stop(15);

				if (title != null) {
					tts.speak(15, title);
				}

				String msg = context.getString(R.string.access_dialog_name);

				tts.speak(15,msg);
			}

			// The dialog window is sized to fill its parent and flagged fullscreen.
			this.promptDialog.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			this.promptDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/*
	 * (non-Javadoc) @see android.preference.EditTextPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {

		// Only a positive close copies the accessible field's text into the preference's own
		// EditText, before super.onDialogClosed, which is what saves that EditText's text on a
		// positive result; a cancel leaves the stored value as it was.
		if (positiveResult)
			this.getEditText().setText(this.editText.getText());

		super.onDialogClosed(positiveResult);
		
		this.parent.onDialogDismissed();
	}
}
