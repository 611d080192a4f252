package es.cylatro.android.lib.accessibility.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

/**
 * This is a subclass of the ListPreference class of the OS
 * that sets a list of options to be presented to the user.
 * This preference swaps the views
 * as AccessibleListView objects to make the initial
 * setup easier.
 * You can use this class in your application without 
 * further information. The <code>AccessiblePreferenceActivity</code> 
 * subclasses of the library are in charge of setup all
 * the required functionalities to these new ListPreference
 * subclasses.
 * 
 *
 */
public class AccessibleListPreference extends ListPreference {

	private AccessiblePreferenceActivity parent = null;

	private ListView oldListView = null;
	private AccessibleListView newListView = null;

	private AccessibleButton oldPositiveButton = null;
	private Button oldNegativeButton = null;

	private AlertDialog promptDialog = null;
	
	private AccessibilityInputManager accessibilityInputManager = null;
	
	private int forcedSelectedItem = -1;

	private Context context = null;

	/**
	 * CONSTRUCTOR
	 * @param newContext
	 * @param attrs
	 */
	public AccessibleListPreference(Context newContext, AttributeSet attrs) {
		super(newContext, attrs);
		
		// The context must be an AccessiblePreferenceActivity, or this cast throws
		// ClassCastException.
		this.parent = (AccessiblePreferenceActivity) newContext;
		this.context = newContext;
	}

	/**
	 * Method to recursively find the first ListView element that is not
	 * an AccessibleListView in the main layout of the dialog
	 *
	 * @param rootView The view from which the method starts looking for the element
	 *
	 * @return The found element, or null if none is found
	 */
	public ListView findListView(View rootView) {
		ListView foundMessageView = null;

		// AccessibleListView is skipped so the search finds the framework list and not its
		// replacement. The search is depth-first, and the first match in child order wins.
		if (rootView instanceof ListView
				&& !(rootView instanceof AccessibleListView)) {
			foundMessageView = (ListView) rootView;
		} else if (rootView instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) rootView;

			for (int i = 0; i < parent.getChildCount(); i++) {
				foundMessageView = findListView(parent.getChildAt(i));

				if (foundMessageView != null)
					break;
			}
		}

		return foundMessageView;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.preference.DialogPreference#showDialog(android.os.Bundle)
	 */
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		this.promptDialog = (AlertDialog) this.getDialog();

		if (this.promptDialog != null) {

			// The dialog layout must give android.R.id.list as an AccessibleListView, or this cast
			// fails.
			this.newListView = (AccessibleListView) this.promptDialog
					.findViewById(android.R.id.list);

			this.oldListView = findListView(this.promptDialog.getWindow()
					.getDecorView());

			// The lists are swapped only when both are found. Otherwise the dialog keeps its
			// original list. The new list is detached from its own parent before being added to
			// the old list's parent, because a view can have only one parent.
			if (this.oldListView != null && this.newListView != null) {
				// The new list view takes the adapter and the selected item
				// of the old one (or the forced one, if set)
				this.newListView.setAdapter(this.oldListView.getAdapter());
				// A forcedSelectedItem of -1 means none is set, so the old list's selection is
				// used. Any other value is applied as it stands, with no range check.
				this.newListView.setSelection(this.forcedSelectedItem == -1?this.oldListView.getSelectedItemPosition():this.forcedSelectedItem);
				this.newListView.setSpeechClient(this.parent.getSpeechClient());
				this.newListView.setBrailleClient(this.parent.getBrailleClient());
				this.newListView.setBlockTopBottom(false);
				this.newListView.setFirstItemOnFocus(false);
				
				// Clicks on the new list view are forwarded to the
				// OnItemClickListener of the old list view
				this.newListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The old listener gets the accessible list's internal selection, not the
						// clicked position, together with a null view.
						int newPos = newListView.getInternalSelectedItem();

						if(oldListView.getOnItemClickListener() != null){
							oldListView.getOnItemClickListener().onItemClick(oldListView, null, newPos, newListView.getAdapter().getItemId(newPos));
						}
					}

				});

				((ViewGroup) this.newListView.getParent())
						.removeView(this.newListView);

				((ViewGroup) this.oldListView.getParent())
						.addView(this.newListView);
				((ViewGroup) this.oldListView.getParent())
						.removeView(this.oldListView);
			}

			this.oldNegativeButton = this.promptDialog
					.getButton(DialogInterface.BUTTON_NEGATIVE);

			if (this.oldNegativeButton != null) {

				String buttonText = this.oldNegativeButton.getText().toString();

				// An empty label falls back to the system "cancel" string.
				if(buttonText == null || buttonText.length() == 0)
					buttonText = this.context.getString(android.R.string.cancel);

				AccessibleButton abNeg = new AccessibleButton(this.context, null);
				abNeg.setLayoutParams(this.oldNegativeButton.getLayoutParams());
				abNeg.setText(buttonText);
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
			}

			SpeechClient tts = this.parent.getSpeechClient();
			this.accessibilityInputManager = this.parent.getAccessibilityInputManager();

			this.accessibilityInputManager.setTopLevelAccesibleView(null);
			this.accessibilityInputManager.getReviewCursor().setTopLevelReviewCursorElement(null);
			this.accessibilityInputManager.setEventWindow(this.promptDialog.getWindow());
			this.accessibilityInputManager.setView((ViewGroup) this.promptDialog.getWindow().getDecorView());

			if (tts != null) {
				String title = null;

				if (this.getDialogTitle() != null)
					title = this.getDialogTitle().toString();

				tts.stop(15);

				if (title != null) {
					tts.speak(15, title);
				}

				String msg = context.getString(R.string.access_dialog_name);

				tts.speak(15,msg);
			}
		}
	}

	/*
	 * (non-Javadoc) @see android.preference.ListPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {

		super.onDialogClosed(positiveResult);
		
		// The activity is told after super.onDialogClosed has handled the result.
		this.parent.onDialogDismissed();
	}
	
	/**
	 * This method sets the item to be 
	 * acquiring focus by default
	 * every time is asked to the user
	 * 
	 * @param index
	 */
	public void setForcedSelectedItem(int index){
		// The value is kept for every later showing of the dialog. Passing -1 goes back to the old
		// list's own selection.
		this.forcedSelectedItem = index;
	}
}
