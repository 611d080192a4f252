package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

import java.util.Vector;

/**
 * 
 * Spinner based component whose options are chosen from an AccessibleOptionsMenu
 * shown with multiple selection.
 *
 */
public class AccessibleSpinnerMultiple extends AppCompatSpinner implements AccessibleView,DialogInterface.OnCancelListener,AccessibleReviewCursorElement {
	/**
	 * Listener and clients stay null until their setters run; every use checks for null and skips
	 * that output when unset.
	 */
	private OnKeyListener keyListener = null;          // Escuchador de eventos de teclado
	private SpeechClient speaker = null;         // Cliente de voz
	private Context context = null;              // Contexto de la aplicación
	private AccessibleOptionsMenu optionsMenu = null; // Menú de opciones que nos mostrará las posibilidades.
	/**
	 * Holds option ids, not positions. It starts as the ids added checked, and clearOptions
	 * empties it. It is emptied each time the menu opens. OK sets it to the
	 * ids of all checked items, a click on an item sets it to that item's id, and Cancel empties
	 * it. Each change assigns a new array.
	 */
	private  int selection[] = new int[0];                    // ids de las opciones seleccionadas dentro de las de multiple elección.
	/**
	 * Stays -1 until an item is clicked or the setter runs. Opening the menu does not reset it,
	 * unlike selection.
	 */
	private  int positionSingleSelected = -1;                // posición seleccionada sin ser modo multiselection
	private Vector<AccessibleOptionsMenuItem> items = new Vector<AccessibleOptionsMenuItem>(); // Elementos a mostrar en el menú emergente
	private DialogInterface.OnDismissListener dismissListener = null; // Escuchador de eventos del menú emergente al cerrarse
	private ArrayAdapter<CharSequence> spinnerAdapter = null;
	private SoundManager soundManager = null;  // Para la reproducción de sonidos del sistema
	private BrailleClient brailleClient = null; // Cliente de Braile
	private SharedPreferences preferences = null; // Preferencias de accesibilidad

	/*
	 * El constructor recibe un contexto y los atributos de la vista.
	 * 
	 * @see android.widget.Spinner#Spinner(Context)
	 */
	public AccessibleSpinnerMultiple(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		// Touch-mode focus is enabled only when the system touch accessibility is not active, so
		// key navigation can land on the view.
		if(! AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext()))
			setFocusableInTouchMode(true);

		// Creamos el adaptador con el prompt como único elemento.
		spinnerAdapter = new ArrayAdapter<CharSequence>(context,android.R.layout.simple_spinner_item);

		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The adapter's only entry is the prompt as read here, so getCount() is 1 and later prompt
		// changes are not reflected in it.
		spinnerAdapter.add(getPrompt());
		setAdapter(spinnerAdapter);
	}

	/**
	 * Cambiar el manager de sonidos para navegación.
	 */
	public void setSoundManager(SoundManager soundManager){
		this.soundManager = soundManager;
	}

	/**
	 * Establecer el valor del escuchador de eventos de teclado.
	 * 
	 * @param keyListener Escuchador de eventos de teclado.
	 * @see OnKeyListener
	 */
	public void setKeyListener(OnKeyListener keyListener) {
		this.keyListener = keyListener;
	}

	/**
	 * Borrar las opciones del menú.
	 */
	public void clearOptions() {
		items.clear();
		selection = new int[0];
	}

	/**
	 * Añadir una opción al menú.
	 * 
	 * @param id Identificador a asignar a la opción.
	 * @param text Texto a mostrar en la opción.
	 */
	public void addOption(int id,String text) {
		items.add(new AccessibleOptionsMenuItem(id,text));
	}

	/**
	 * Añadir una opción marcable al menú.
	 * 
	 * @param id Identificador a asignar a la opción.
	 * @param text Texto a mostrar en la opción.
	 * @param checked true si la opción debe aparecer marcada, false en otro caso.
	 */
	public void addOption(int id,String text,boolean checked) {
		items.add(new AccessibleOptionsMenuItem(id,text,checked));
		// A checked option starts out selected, so getSelection reflects it before the menu opens.
		if(checked == true) {
			selection = java.util.Arrays.copyOf(selection,selection.length+1);
			selection[selection.length-1] = id;
		}
	}

	/**
	 * Cambiar las preferencias de la aplicación.
	 * 
	 * @param prefs Preferencias a asignar a esta vista.
	 */
	public void setSharedPreferences(SharedPreferences prefs) {
		preferences = prefs;
	}

	/**
	 * Anulación del método de recibo de evento de foco.
	 * 
	 * @param gainFocus true si la vista ha recibido el foco, false si lo ha perdido
	 * @param direction Dirección del movimiento del foco.
	 * 
	 * @see AbsSpinner#onFocusChanged(boolean,int,Rect)
	 * 
	 */
	@Override
	public void onFocusChanged(boolean gainFocus,int direction,Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus,direction,previouslyFocusedRect);
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
			// Lanzado desde el proveedor de accesibilidad, no hay que hacer nada
			return;
		// 1234: foco pedido por el propio componente de accesibilidad
		if(gainFocus == true && direction != 1234) {
			if(speaker != null) {
				if(direction == View.FOCUS_DOWN || direction == View.FOCUS_LEFT || direction == View.FOCUS_UP || direction == View.FOCUS_RIGHT)
					speaker.stop(20);
				else
					speaker.stop(10);
				speak(10);
			}
		}
	}

	/**
	 * Anulación del método onKeyDown para mostrar el menú de opciones
	 * al pulsar el centro del cursor o ENTER
	 * 
	 * @see View#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		Log.d("Clock","onKeyDown: "+keyCode);
		// The external listener sees the key first; returning true consumes it before the
		// Enter/centre handling.
		if(keyListener != null) {
			if(keyListener.onKey(this,keyCode,event) == true)
				return true;
		}
		// Checks event.getKeyCode() rather than keyCode. performClick passes a synthesized
		// ACTION_UP event with DPAD_CENTER, so that path opens the menu too.
		if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			// Cleared on opening so that closing the menu without OK or an item click leaves no
			// selection.
			selection = new int[0];
			// A new menu is built on every press. onCancel only reverts checks for this latest
			// instance.
			optionsMenu = new AccessibleOptionsMenu(context);
			optionsMenu.setSpeechClient(speaker);
			optionsMenu.setOptions(items);
			optionsMenu.setOnCancelListener(this);
			optionsMenu.setSharedPreferences(preferences);
			optionsMenu.setItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A direct click yields a single-id selection and records its position.
					selection = new int[1];
					selection[0] = items.get(position).id;
					positionSingleSelected = position;
					// Commits the current check states as the baseline, so a later cancel restores
					// this state instead of the older one.
					for(int i = 0,e = items.size(); i < e; i++) {
						items.get(i).originalChecked = items.get(i).checked;
					}
					optionsMenu.dismiss();

				}
			});
			optionsMenu.setForceMultipleSelection(true); // Mostrar siempre selección múltiple en el menú
			optionsMenu.show();
			// Set after show(); the caller's listener then fires on every way the menu closes.
			optionsMenu.setOnDismissListener(dismissListener);
			// Two passes: the first counts checked items to size the array, the second fills ids
			// in item order. Example: items with ids 5, 7, 9 where the first and third are checked
			// gives {5, 9}.
			optionsMenu.getOKButton().setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Elemento de menú seleccionado
						int count = 0;
						int total = items.size();
						for(int i = 0; i < total; i++)
							if(items.get(i).checked == true)
								count++;
						selection = new int[count];
						count = 0;
						for(int i = 0; i < total; i++)
							if(items.get(i).checked == true)
								selection[count++] = items.get(i).id;
						for(int i = 0,e = items.size(); i < e; i++) {
							items.get(i).originalChecked = items.get(i).checked;
						}
						optionsMenu.dismiss();
					}
			});
			// Empties the selection, then cancel() goes through onCancel, which puts back the last
			// committed check states.
			optionsMenu.getCancelButton().setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selection = new int[0];
					optionsMenu.cancel();
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}

	/**
	 * Manejar el evento de cancelación de la ventana de opciones de menú
	 * 
	 * @param dialog Diálogo que se cancela.
	 */
	public void onCancel(DialogInterface dialog) {
		// Restores each item's checked flag from originalChecked, undoing toggles made since the
		// last OK or item click.
		if(dialog == this.optionsMenu) {
			for(int i = 0,e = items.size(); i < e; i++) {
				items.get(i).checked = items.get(i).originalChecked;
			}
		}
	}

	/**
	 * Anulación del método onKeyUp para consumir el centro del cursor y ENTER
	 * 
	 * @see View#onKeyUp(int, KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event) {
		if(keyListener != null) {
			if(keyListener.onKey(this,keyCode,event) == true)
				return true;
		}
		// The release of centre/Enter is consumed so the superclass does not act on it after
		// onKeyDown has already opened the menu.
		if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			return true;
		}
		return super.onKeyUp(keyCode,event);
	}

	/**
	 * Reconocer el elemento.
	 * 
	 * @param queue Nivel de encolamiento para el reconocedor
	 */
	public void speak(int queue) {
		if(speaker != null) {
			CharSequence prompt = getPrompt();
			if(prompt != null && prompt.length() > 0) {
				speaker.speak(queue,prompt.toString());
			}
			speaker.speak(queue,context.getString(R.string.access_spinner_name));
			// Announces "<item> ¨, <position+1> <of> <count>". Example: position 0 with count 1 gives
			// the item text, the pause marker, "1", the "of" string and "1".
			int count = this.getCount();
			int position = getSelectedItemPosition();
			if(this.getCount() > 0) {
				Object o = this.getItemAtPosition(position);
				if(o instanceof java.lang.String) {
					boolean disable_item_count = false;
					if(preferences != null)
						disable_item_count = preferences.getBoolean("access_commonprefs_turnofflistnumbering",false);
					speaker.speak(queue,((String)o)+(disable_item_count == true ? "" : (" ¨, "+(position+1)+" "+context.getString(R.string.access_generic_of)+" "+count)));
				}
			}
		}
		brailleOut();
	}

	/**
	 * Mostrar en Braille el elemento.
	 */
	public void brailleOut() {
		if(brailleClient == null)
			return;
		// Bit 256 of focusFlag is set when the view is disabled; the same flag goes to both role
		// entries.
		brailleClient.setBrailleStartPosition(1);
		int focusFlag = 0;
		if(!isEnabled()) {
			focusFlag |= 256;
		}
		brailleClient.appendRole(null,8,-1,-1,focusFlag,-1,-1,-1,-1);
		String value = "";
		CharSequence prompt = getPrompt();
		// The prompt is shown unless the preference is explicitly false; with no preferences it is
		// always shown.
		if(prompt != null && prompt.length() > 0 && (preferences == null || preferences.getBoolean("access_commonprefs_brailleshowprompts",true)))
			brailleClient.add(prompt.toString(),3,-1,-1,-1,-1);
		int count = this.getCount();
		int position = getSelectedItemPosition();
		// Without a valid selection, both position and count are sent as -1. Otherwise the
		// position is sent 1-based, e.g. index 0 of 1 is sent as 1 and 1.
		if(position != INVALID_POSITION && this.getCount() > 0) {
			Object o = this.getItemAtPosition(position);
			if(o instanceof java.lang.String)
				value = (String)o;
		} else {
			position = -1;
			count = -1;
		}
		brailleClient.appendRole(value,0,position != -1 ? position+1 : position,count,focusFlag,-1,-1,-1,-1);
		brailleClient.render();
	}

	/**
	 * Establecer el cliente de voz.
	 */
	public void setSpeechClient(SpeechClient speaker) {
		this.speaker = speaker;

	}

	/**
	 * Establecer el cliente de Braille.
	 */
	public void setBrailleClient(BrailleClient brailleClient) {
		this.brailleClient = brailleClient;

	}

	/**
	 * Método performClick.
	 *
	 * @see View#performClick()
	 */
	@Override
	public boolean performClick() {
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			Log.i("Clock","performClick.");
			// With touch accessibility active, a click opens the same options menu as the centre
			// key and returns false. Otherwise the stock spinner click applies.
			onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER,new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_CENTER));
		} else {
			return super.performClick();
		}
		return false;
	}

	/**
	 * Método onTouchAction.
	 *
	 * @see AccessibleView#onTouchAction()
	 */
	public boolean onTouchAction() {
		Log.i("Clock","OnTouchAction.");
		return false;
	}


	/**
	 * Método onHandleQuickMenuOptionSelected.
	 *
	 * @see AccessibleView#onHandleQuickMenuOptionSelected(int)
	 */
	public boolean onHandleQuickMenuOptionSelected(int itemId) {
		return false;      
	}

	/**
	 * Método populateQuickMenu.
	 *
	 * @see AccessibleView#populateQuickMenu(es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu)
	 */
	public void populateQuickMenu(AccessibleOptionsMenu menu) {
		
	}

	/**
	 * Método onTouchScrollUp.
	 *
	 * @see AccessibleView#onTouchScrollUp(int)
	 */
	public boolean onTouchScrollUp(int fingers) {
		return false;
	}

	/**
	 * Método onTouchScrollDown.
	 *
	 * @see AccessibleView#onTouchScrollDown(int)
	 */
	public boolean onTouchScrollDown(int fingers) {
		return false;
	}

	/**
	 * Método onTouchScrollLeft.
	 *
	 * @see AccessibleView#onTouchScrollLeft(int)
	 */
	public boolean onTouchScrollLeft(int fingers) {
		return false;
	}

	/**
	 * Método onTouchScrollRight.
	 *
	 * @see AccessibleView#onTouchScrollRight(int)
	 */
	public boolean onTouchScrollRight(int fingers) {
		return false;
	}

	/**
	 * Método onBrailleCommand.
	 *
	 * @see AccessibleView#onBrailleCommand(es.cylatro.android.lib.accessibility.braille.BrailleKeys)
	 */
	public boolean onBrailleCommand(BrailleKeys key) {
		return false;
	}

	/**
	 * Método onReviewCursorMove.
	 *
	 * @see AccessibleReviewCursorElement#onReviewCursorMove(int, int)
	 */
	public void onReviewCursorMove(int x,int y) {}

	/**
	 * Método onReviewCursorEnter.
	 *
	 * @see AccessibleReviewCursorElement#onReviewCursorEnter()
	 */
	public void onReviewCursorEnter() {
		if(speaker != null) {
			// Same announcement as speak() at level 40, but with the review name, followed by the
			// explore sound.
			speaker.stop(40);
			CharSequence prompt = getPrompt();
			if(prompt != null && prompt.length() > 0) {
				speaker.speak(40,prompt.toString());
			}
			speaker.speak(40,context.getString(R.string.access_spinner_review_name));
			int count = this.getCount();
			int position = getSelectedItemPosition();
			if(this.getCount() > 0) {
				Object o = this.getItemAtPosition(position);
				if(o instanceof java.lang.String) {
					boolean disable_item_count = false;
					if(preferences != null)
						disable_item_count = preferences.getBoolean("access_commonprefs_turnofflistnumbering",false);
					speaker.speak(40,((String)o)+(disable_item_count == true ? "" : (" ¨, "+(position+1)+" "+context.getString(R.string.access_generic_of)+" "+count)));
				}
			}
		}
		if(soundManager != null)
			soundManager.notifyFocusExploreEvent();
		brailleOut();
	}

	/**
	 * Método onReviewCursorLeave.
	 *
	 * @see AccessibleReviewCursorElement#onReviewCursorLeave()
	 */
	public void onReviewCursorLeave() {}

	/**
	 * Método onReviewCursorDeactivated.
	 *
	 * @see AccessibleReviewCursorElement#onReviewCursorDeactivated()
	 */
	public void onReviewCursorDeactivated() {
		// Takes focus back silently (see onFocusChanged) and refreshes Braille only.
		requestFocus(1234);
		brailleOut();
	}

	/**
	 * Método onReviewMoveToPosition.
	 *
	 * @see es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement#onReviewMoveToPosition(int, int)
	 */
	public void onReviewMoveToPosition(int position, int top) {
		if(soundManager != null)
			soundManager.notifyFocusChangeEvent();
		// Focus is taken silently, then speak(10) announces once.
		requestFocus(1234);
		speak(10);
	}

	/**
	 * Método getReviewList.
	 *
	 * @see es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement#getReviewList()
	 */
	public AccessibleReviewList getReviewList() {
		return null;
	}

	/**
	 * Asignar un escuchador de eventos para el cierre de la ventana de menú
	 * 
	 * @param listener Escuchador de eventos para asignar.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * Obtener los elementos seleccionados en la ventana de menú al salir de ella
	 * 
	 * @return Array con los identificadores de los elementos seleccionados.
	 */
	public int[] getSelection() {
	   // Returns the held array itself. Because each change assigns a new array, an array returned
	   // earlier is not changed later.
	   return selection;
	  }
	
	/**
	 * Obtener el elemento seleccionado si no es modo multiselection; el valor es la posición
	 * del elemento en la lista, no su identificador
	 * 
	 * @return posición.
	 */
	public int getPositionSingleSelected(){
		return this.positionSingleSelected ;
	}
	
	
	/**
	 * No range check; any value is stored as given.
	 */
	public void setPositionSingleSelected(int position){
		this.positionSingleSelected = position;
	}

	 /*
	   *  Notifies the accessibility framework that the properties of the spinner were changed.
	   * 
	   * @see android.view.View#dispatchPopulateAccessibilityEvent(android.view.accessibility.AccessibilityEvent)
	   */
	  @Override
	  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
			// The shared handler gets the event first; when it returns true the default population
			// is skipped.
			if(AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context,event) == true)
				return true;
		  	return super.dispatchPopulateAccessibilityEvent(event);
	  }

	  

}
