package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

/**
 * Implementación accesible de la vista de texto
 *
 */
public class AccessibleTextView extends AppCompatTextView implements AccessibleView,AccessibleReviewCursorElement {
	/**
	 * All clients may stay null; speech, Braille and sounds are each skipped while unset.
	 */
	private SpeechClient speaker = null;         // Cliente de voz
	private Context context = null;              // Contexto de la aplicación
	private SoundManager soundManager = null;    // Manejador de sonidos
	private BrailleClient brailleClient = null;  // Cliente de Braille
	private SharedPreferences preferences = null; // Preferencias de accesibilidad
	
	/**
	 * Constructor con contexto y conjunto de atributos.
	 * 
	 * @param context Contexto de la aplicación.
	 * @param attrs Atributos de la vista.
	 */
	public AccessibleTextView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
	}
	
	/**
	 * Cambiar el manager de sonidos para navegación.
	 */
	public void setSoundManager(SoundManager soundManager){
		this.soundManager = soundManager;
	}

	
	/**
	 * Cambiar las preferencias de la aplicación.
	 * 
	 * @param prefs Preferencias de la aplicación a asignar.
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
	 * @see TextView#onFocusChanged(boolean,int,Rect)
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
				if(speaker != null) {
					// Stop level is 20 for down, left, up and right moves, and 10 for any other
					// direction.
					if(direction == View.FOCUS_DOWN || direction == View.FOCUS_LEFT || direction == View.FOCUS_UP || direction == View.FOCUS_RIGHT)
						speaker.stop(20);
					else
						speaker.stop(10);
					speak(10);
				}
			}

		}
	}

	/**
	 * Presentación del elemento de vista en voz.
	 * 
	 * @param queue Modo de encolamiento para la presentación.
	 * 
	 * @see AccessibleView#speak(int)
	 */
	public void speak(int queue) {
		if(speaker != null) {
			// Speaks the text, or the hint when the text is empty. Nothing is spoken if both are
			// absent.
			String message = getText().toString();
			if(message != null && message.length() > 0)
				speaker.speak(queue,message);
			else if(getHint() != null)
				speaker.speak(queue,getHint().toString());
		}
		brailleOut();
	}

	/**
	 * Mostrar el elemento en el display Braille.
	 * 
	 * @see AccessibleView#brailleOut()
	 */
	public void brailleOut() {
		if(brailleClient == null)
			return;
		// Establecer el texto.
		String message = getText().toString();
		// Same fallback as speak(). With no text and no hint an empty string is sent.
		if(message.length() == 0 && getHint() != null)
			message = getHint().toString();
		brailleClient.setBrailleStartPosition(1);
		brailleClient.add(message,3,-1,-1,-1,-1);
		// Enviar a la salida.
		brailleClient.render();
	}
	
	/**
	 * Establecer cliente de voz
	 * 
	 * @param speaker Cliente de voz
	 */
	public void setSpeechClient(SpeechClient speaker) {
		this.speaker = speaker;
	}

	/**
	 * Establecer cliente de Braille
	 * 
	 * @param brailleClient Cliente de Braille
	 */
	public void setBrailleClient(BrailleClient brailleClient) {
		this.brailleClient = brailleClient;
	}

	/**
	 * Manejador de la acción de tocar la visualización con un dedo único.
	 * 
	 * @see AccessibleView#onTouchAction()
	 */
	public boolean onTouchAction() {
		return false;
	}

	/**
	 * Manejador de la acción de tocar la visualización con dos dedos (scroll hacia arriba).
	 * 
	 * @see AccessibleView#onTouchScrollUp(int)
	 */
	public boolean onTouchScrollUp(int fingers) {
		return false;
	}

	/**
	 * Manejador de la acción de tocar la visualización con dos dedos (scroll hacia abajo).
	 * 
	 * @see AccessibleView#onTouchScrollDown(int)
	 */
	public boolean onTouchScrollDown(int fingers) {
		return false;
	}

	/**
	 * Manejador de la acción de tocar la visualización con dos dedos (scroll hacia la izquierda).
	 * 
	 * @see AccessibleView#onTouchScrollLeft(int)
	 */
	public boolean onTouchScrollLeft(int fingers) {
		return false;
	}

	/**
	 * Manejador de la acción de tocar la visualización con dos dedos (scroll hacia la derecha).
	 * 
	 * @see AccessibleView#onTouchScrollRight(int)
	 */
	public boolean onTouchScrollRight(int fingers) {
		return false;
	}

	/**
	 * Escuchador de eventos de Braille.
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
	public void onReviewCursorMove(int x,int y) {
		
	}

	/**
	 * Entrada del cursor de revisión dentro del elemento de vista.
	 * 
	 * @see AccessibleReviewCursorElement#onReviewCursorEnter()
	 */
	public void onReviewCursorEnter() {
		if(speaker != null) {
			speaker.stop(40);
			String message = getText().toString();
			// Unlike speak(), there is no hint fallback here; empty text is passed as is.
			speaker.speak(40,message);
		}
		if(soundManager != null)
			soundManager.notifyFocusExploreEvent();
		brailleOut();
	}

	/**
	 * Salida del cursor de revisión de la vista.
	 * 
	 * @see AccessibleReviewCursorElement#onReviewCursorLeave()
	 */
	public void onReviewCursorLeave() {
		// Focus returns to the view only if it is focusable, using 1234 so onFocusChanged stays
		// silent.
		if(isFocusable() == true) {
			requestFocus(1234);
		}
	}

	/**
	 * Desactivación del cursor de revisión dentro de la vista.
	 * 
	 * @see AccessibleReviewCursorElement#onReviewCursorDeactivated()
	 */
	public void onReviewCursorDeactivated() {
		// Nada
	}

	/**
	 * Petición para mover la vista hasta una posición dada.
	 * 
	 * @param position Posición a la que hay que mover el elemento.
	 * @param top Fila superior a la que hay que situar el inicio del elemento.
	 * 
	 * @see AccessibleReviewCursorElement#onReviewMoveToPosition(int,int)
	 */
	public void onReviewMoveToPosition(int position,int top) {
		// Nada
	}

	/**
	 * Obtención de la lista de revisión (en este caso, nula pues la vista de texto no tiene vista de scroll
	 * dentro de la que explorar todo su contenido).
	 * 
	 * @return Lista de revisión del elemento de vista o null si no hay lista de revisión.
	 * 
	 * @see AccessibleReviewCursorElement#getReviewList()
	 */
	public AccessibleReviewList getReviewList() {
		// No review list; the text is presented as a single element.
		return null;
	}
	
	/**
	 * Notificar al framework de accesibilidad que las propiedades de la vista han cambiado.
	 * 
	 * @see android.view.View#dispatchPopulateAccessibilityEvent(android.view.accessibility.AccessibilityEvent)
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// The shared handler gets the event first; when it returns true the TextView's own
		// population is skipped.
		if(AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context,event) == true)
			return true;
		return super.dispatchPopulateAccessibilityEvent(event);
	}

	/* 
	 * Método populateQuickMenu.
	 * 
	 * @see AccessibleView#populateQuickMenu(es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu)
	 */
	public void populateQuickMenu(AccessibleOptionsMenu menu) {
		
	}

	/**
	 * Método onHandleQuickMenuOptionSelected.
	 * 
	 * @see AccessibleView#onHandleQuickMenuOptionSelected(int)
	 */
	public boolean onHandleQuickMenuOptionSelected(int id) {
		return false;
	}
}
