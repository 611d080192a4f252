package es.cylatro.android.lib.accessibility.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;

/**
 * AccessibleDialog es la clase DialogFragment que implementa la gestión de los eventos generados por el usuario así como su correspondiente locución.
 * 
 *
 */
public class AccessibleDialog extends AppCompatDialogFragment {
	/**
	 * Puntero a la {@link AccessibleActivity} padre actual.
	 */
	protected AccessibleActivity parentActivity = null;
	/**
	 * Puntero al AccessibilityInputManager que gestiona los eventos de entrada por parte del usuario.
	 */
	private AccessibilityInputManager accessibilityInputManager = null;
	/**
	 * El {@link View} sobre el que se ha de aplicar el foco cuando se muestre el Dialog.
	 */
	private View focusView = null;
	/**
	 * Título de la ventana actual
	 */
	private String title = null;

	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.AppTheme);
	}

	/**
	 * Must run before onStart, onStop, messageBox and messagePrompt, which use the activity and
	 * input manager set here. The host activity has to implement AccessibleActivity, or the cast
	 * throws a ClassCastException.
	 */
	public void createAccessibleDialog(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentActivity = (AccessibleActivity) getActivity();
		
		// The dialog gets its own input manager but shares the activity's speech, Braille, sound,
		// volume stream, preferences and speech recognizer, so its output goes through the same
		// channels as the activity.
		accessibilityInputManager = new AccessibilityInputManager(getActivity());
		accessibilityInputManager.setSpeechClient(parentActivity.getSpeechClient());
		accessibilityInputManager.setBrailleClient(parentActivity.getBrailleClient());
		accessibilityInputManager.setSoundManager(parentActivity.getSoundManager());
		accessibilityInputManager.setVolumeControlStream(((Activity) parentActivity).getVolumeControlStream());
		accessibilityInputManager.setSharedPreferences(parentActivity.getSharedPreferences());
		AccessibleActivityUtil aa = parentActivity.getAccessibleActivityUtil();
		accessibilityInputManager.setAccessibleASR(aa.getAccessibleASR());
	}

	/**
	 * Esta función sirve para que cuando se muestre el Dialog, se mueva el foco al elemento indicado.
	 * <p>Si el elemento es de tipo {@link es.cylatro.android.lib.accessibility.view.AccessibleView}, además se realiza la llamada a
	 * {@link es.cylatro.android.lib.accessibility.view.AccessibleView#speak(int)}.</p>
	 * @param view el {@link View} sobre el que se ha de mover el foco.
	 */
	protected void setFocusOnShow(View view) {
		// Takes effect at the next onStart; null means no focus change.
		focusView = view;
	}

	@Override
	public void onStop() {
		// Pauses before super.onStop() so input handling stops while the fragment is still
		// started.
		accessibilityInputManager.pause();
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		/* Prepare the generic handler for input events */
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext())) {
			// While the system touch accessibility is active, the input manager is not resumed and
			// no focus is moved, but onStop still pauses it.
			return;
		} else {
			// Any exception during resume or focus handling is written to the crash log and does
			// not leave onStart.
			try {
				accessibilityInputManager.resume();

				final class FocusChanger implements Runnable {
					private View view = null;

					FocusChanger(View view) {
						this.view = view;
					}

					@Override
					public void run() {
						if (focusView != null) {
							// An AccessibleView is focused with the programmatic direction so its
							// own focus handler stays silent, then it speaks once explicitly;
							// other views get a plain focus request.
							if (focusView instanceof AccessibleView) {
								// La dirección 1234 marca un movimiento de foco programático.
								focusView.requestFocus(1234);
								AccessibleView aView = (AccessibleView) focusView;
								aView.speak(10);
							} else {
								focusView.requestFocus();
							}
						}
					}
				}
				FocusChanger fc = new FocusChanger(focusView);
				// Runs at once on the calling thread, not posted, and reads focusView as it is at
				// that moment.
				fc.run();
			} catch (Exception e) {
				AccessibilityApplicationBase.contextAddToCrashLog(getContext(), e);
			}
		}
	}

	public void setTitle(String title) {
		// A null title is ignored. The dialog must already exist, since getDialog() is
		// dereferenced.
		if (title != null) {
			this.title = title;
			getDialog().setTitle(title);
		}
	}
	
	/**
	 * devuelve el AccessibilityInputManager que gestiona los eventos de entrada.
	 *
	 * @return accessibilityInputManager AccessibilityInputManager a utilizar para obtener y procesar los eventos.
	 */
	public AccessibilityInputManager getAccessibilityInputManager() {
		return accessibilityInputManager;
	}

	/**
	 * Muestra un dialogo con información por pantalla.
	 */
	public void messageBox(int iconId, String title, String message, String titlePositiveButton, String titleNegativeButton,
						   DialogInterface.OnClickListener accessibleListener, DialogInterface.OnClickListener accessibleCancelListener, boolean offscreenMode) {
		AccessibleActivityUtil aa = parentActivity.getAccessibleActivityUtil();
		aa.messageBox(iconId, title, message, titlePositiveButton, titleNegativeButton, accessibleListener, accessibleCancelListener, offscreenMode);
	}

	/**
	 * Muestra un dialogo para el reconocimiento de voz con mensaje de sistema.
	 */
	public void messagePrompt(int iconId, String title, String message, String titlePositiveButton, String titleNegativeButton,
							  final AccessibleActivityUtil.TextPromptListener accessibleListener, final DialogInterface.OnClickListener accessibleCancelListener, boolean offscreenMode) {
		AccessibleActivityUtil aa = parentActivity.getAccessibleActivityUtil();
		aa.messagePrompt(iconId, title, message, titlePositiveButton, titleNegativeButton, accessibleListener, accessibleCancelListener, offscreenMode);
	}
}
