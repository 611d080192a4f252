package es.cylatro.android.lib.accessibility.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.GridView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibilityManagerUtil;
import es.cylatro.android.lib.accessibility.util.SoundManager;

/**
 * Version accesible del GridView de Android.
 *
 */
public class AccessibleGridView extends GridView implements AccessibleView, AccessibleReviewCursorElement {
	/**
	 * Instancia al sintetizador de voz.
	 */
    private SpeechClient speaker = null;
    /**
     * Instancia del contexto.
     */
    private Context context = null;
    /**
     * Últimda celda seleccionada en modo cursor de revisión.
     */
    private int previousReviewItem = GridView.INVALID_POSITION;
    /**
     * Última página alcanzada durante la navegación.
     */
    private int previousPage = -1;
    /**
     * Indica la celda seleccionada dentro del grid view cuando la accesibilidad táctil del sistema está activa.
     */
    private int internalSelectedItem = -1;
    /**
     * Referencia al SoundManager para reproducir las señales auditivas.
     */
    private SoundManager soundManager = null;
    /**
     * Informa si se ha de locutar el nombre del control cuando se navegue por teclado o touch.
     */
    private boolean speakControlType = true;
    /**
     * Si se establece a true se utiliza la navegación por defecto del grid view con las teclas de dirección.
     */
    private boolean bGridNavigation = false;
    /**
     * Indica si se ha de locutar la posición de la celda seleccionada además de su contenido.
     */
    private boolean bSpeakCurrentCell = true;
    /**
     * Instancia a BrailleClient para mostrar información por pantalla Braille.
     */
    private BrailleClient brailleClient = null;
    /**
     * Referencia a AccessibilityManagerUtil.
     */
    private AccessibilityManagerUtil accManagerUtil = AccessibilityManagerUtil.getInstance();
    /**
     * SharedPreferences con la configuración actual.
     */
    private SharedPreferences preferences = null;

    public AccessibleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Nothing is spoken on focus while the system touch accessibility is active.
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			return;
		}
		if (focused && (direction != 1234)) {
			/* La dirección 1234 indica un movimiento de foco programático, que no se locuta aquí.
			 * Si el foco llega con las teclas de dirección se usa un modo de cola distinto al resto de casos.
			 */
	        if (speaker != null) {
	            if ((direction == View.FOCUS_DOWN) || (direction == View.FOCUS_LEFT) || (direction == View.FOCUS_UP) || (direction == View.FOCUS_RIGHT)) {
	            	// Speech is stopped before speaking so the new focus interrupts earlier
	            	// output; the stop mode depends on the direction focus arrived from.
	            	speaker.stop(20);
	            } else {
	            	speaker.stop(10);
	            }
	            speak(10);
	        }
		}
	}
	
	@Override
	public void speak(final int queueMode) {
		// The order is control name, then selected cell, then Braille refresh; queueMode applies
		// to both spoken parts.
		if ((speaker != null) && (speakControlType == true)) {
			speaker.speak(queueMode, context.getString(R.string.access_grid_name));
		}
		speakSelectedItem(queueMode);
		brailleOutSelectedItem();
    }
    
	public void brailleOutSelectedItem() {
		if (brailleClient == null) {
			return;
		}
		brailleClient.setBrailleStartPosition(1);
		String itemText = null;
        int maxItems = this.getCount();
        int currentItem = this.getSelectedItemPosition();
        
        if ((currentItem >= 0) && (currentItem < maxItems)) {
			// El texto del ítem seleccionado se muestra en la pantalla Braille.
        	Object item = this.getAdapter().getItem(currentItem);
			if (item == null) {
				/* Si el objeto en la posición currentItem es nulo, no se puede convertir en una cadena de texto.
				 * Hay que evitar dar excepciones aquí.
				 */
				itemText = null;
			} else {
				itemText = item.toString();
			}
        }
        
        // An empty grid or an out-of-range selection sends -1 for both position and count.
        if ((maxItems <= 0) || (currentItem < 0) || (currentItem >= maxItems)) {
        	currentItem = -1;
        	maxItems = -1;
        }
        
		int properties = 0;
		if (!isEnabled()) {
			properties |= 256;
		}
		
		// The position is passed 1-based, e.g. index 0 of 5 items gives 1 and 5.
		brailleClient.appendRole(itemText, 2, (currentItem == -1) ? -1 : currentItem + 1, maxItems, properties, -1, -1, -1, -1);
		brailleClient.render();
    }
	
	public void speakSelectedItem(final int queueMode) {
		if (speaker == null) {
			return;
		}
		int numItems = this.getCount();
		int selectedItem = this.getSelectedItemPosition();
        // Nothing is spoken for an empty grid, no selection or a null item.
        if ((numItems != 0) && (selectedItem >= 0) && (selectedItem < numItems)) {
        	Object itemObject = this.getAdapter().getItem(selectedItem);
        	
        	if (itemObject == null) {
        		/* Si el objeto en la posición currentItem es nulo, no se puede convertir en una cadena de texto.
				 * Hay que evitar dar excepciones aquí.
				 */
        		return;
        	}
        	
        	String itemText = itemObject.toString();
        	if (itemText != null) {
        		// Numbering is added unless the preference turns it off or speakCurrentCell is
        		// false. Index 2 of 10 yields the item text followed by "3 of 10", with the
        		// localized word for "of".
        		boolean turnOffListNumbering = (preferences != null ? preferences.getBoolean("access_commonprefs_turnofflistnumbering", false) : false);
	        	if ((isSpeakCurrentCell()) && (!turnOffListNumbering)) {
	        		selectedItem++;
	        		String selectedItemStr = new StringBuilder().append(selectedItem).append(" ").append(context.getString(R.string.access_generic_of)).append(" ").append(numItems).toString();
	        		itemText = new StringBuilder(itemText).append(" ").append(selectedItemStr).toString();
	        	}
	            if (speaker != null) {
	            	speaker.speakAnnounce(queueMode, itemText);
	            }
        	}
        }
	}
    
    public void setSpeechClient(SpeechClient speech) {
    	this.speaker = speech;
    }
	
    public void setBrailleClient(BrailleClient braille) {
    	this.brailleClient = braille;
    }
    
    /**
     * Devuelve el número de páginas actual en función de los ítems del adapter y los visibles.
     * @return número de páginas.
     */
    public int getNumPages() {
    	// Item count divided by visible children, rounded down, at least 1 once any child is laid
    	// out. 20 items with 9 visible gives 2; no children gives 0.
    	int numItems = getChildCount();
    	if (numItems <= 0) {
    		return 0;
    	}
    	return Math.max(1, (getCount() / numItems));
    }
    
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		KeyEvent newEvent = null;
		
		/* Controlar la pulsación de KEYCODE_ENTER como si fuera el DPAD_CENTER.
		 */
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// Enter is re-dispatched as DPAD_CENTER with the same timing, repeat count and meta
			// state. This runs before the grid-navigation check, so it applies in both modes.
			newEvent = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount(),
    			    				event.getMetaState(), event.getDeviceId(), event.getScanCode(), KeyEvent.FLAG_WOKE_HERE | KeyEvent.FLAG_TRACKING);
    		return super.dispatchKeyEvent(newEvent);
		}
		// In grid navigation mode the superclass moves the selection; speech and Braille follow on
		// key release so they report the new cell.
		if (bGridNavigation) {
			/* Dejar el comportamiento por defecto del grid view y locutar la celda seleccionada al soltar la tecla.
			 */
			if (action == KeyEvent.ACTION_UP) {
				if (speaker != null) {
					speaker.stop(20);
				}
				speakSelectedItem(20);
				brailleOutSelectedItem();
			}
			return super.dispatchKeyEvent(event);
		}
		// Arrow keys are consumed on both down and up, so the superclass never moves the
		// selection; only ACTION_DOWN acts.
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (action == KeyEvent.ACTION_DOWN) {
				int selectedItem = this.getSelectedItemPosition();
				// Up and down move one cell with no wrap; at either end the key is still consumed
				// silently.
				if (selectedItem < (this.getCount() - 1)) {
					setSelection(selectedItem + 1);
					if (speaker != null) {
						speaker.stop(20);
						speakSelectedItem(20);
					}
					brailleOutSelectedItem();
					if (soundManager != null) {
						soundManager.notifyFocusChangeEvent();
					}
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (action == KeyEvent.ACTION_DOWN) {
				int selectedItem = this.getSelectedItemPosition();
				if (selectedItem > 0) {
					setSelection(selectedItem - 1);
					if (speaker != null) {
						speaker.stop(20);
						speakSelectedItem(20);
					}
					brailleOutSelectedItem();
					if (soundManager != null) {
						soundManager.notifyFocusChangeEvent();
					}
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (action == KeyEvent.ACTION_DOWN) {
				// Hay que mostrar la página anterior.
				int selectedItem = this.getSelectedItemPosition();
				int maxItems = this.getCount();
				int currentPage = -1;
				
				if ((maxItems <= 0) || (getChildCount() == 0)) {
					return true;
				}
				// On the first item it wraps to the last. currentPage stays -1, so no page is
				// announced and previousPage is kept.
				if ((maxItems > 0) && (selectedItem == 0)) {
					currentPage = -1;
					selectedItem = maxItems - 1;
					if (soundManager != null) {
						soundManager.notifyListLoopEvent();
					}
				} else {
					/* Se retrocede tantas celdas como celdas visibles haya, partiendo de la celda seleccionada
					 * en vez de tomar por sentado que estaba en la primera celda de la página.
					 */
					selectedItem -= getChildCount();
					
					/* Si el selectedItem se ha quedado por debajo de cero (por ejemplo, había 9 items por página y se estaba posicionado
					 * en un 4, al restar 9 items sale -5) hay que capar ese valor a cero para establecerse al principio.
					 */
					if (selectedItem < 0) {
						selectedItem = 0;
					}
					// Page index of the new cell, e.g. cell 4 with 9 visible children gives page
					// 0.
					currentPage = selectedItem / getChildCount();
					if (soundManager != null) {
						soundManager.notifyFocusChangeEvent();
					}
				}
				
				/* Realizar la setSelection y efectuar el locutado pertinente. 
				 */
				setSelection(selectedItem);
				if (speaker != null) {
					speaker.stop(20);
				}
				// The page is announced only when it differs from the last announced one and the
				// grid spans more than one page.
				if ((currentPage != -1) && (currentPage != previousPage) && (getNumPages() > 1)) {
					if (speaker != null) {
						speaker.speak(20, context.getString(R.string.access_grid_page) + " " + (currentPage + 1));
					}
					previousPage = currentPage;
				}
				if (speaker != null) {
					speakSelectedItem(20);
				}
				brailleOutSelectedItem();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (action == KeyEvent.ACTION_DOWN) {
				// Hay que mostrar la página siguiente.
				int selectedItem = this.getSelectedItemPosition();
				int maxItems = this.getCount();
				int currentPage = -1;
				
				if ((maxItems <= 0) || (getChildCount() == 0)) {
					return true;
				}
				// On the last item it wraps to the first. currentPage stays -1, so no page is
				// announced and previousPage is kept.
				if ((maxItems > 0) && (selectedItem == maxItems - 1)) {
					currentPage = -1;
					selectedItem = 0;
					if (soundManager != null) {
						soundManager.notifyListLoopEvent();
					}
				} else {
					// Moves by one page from the current cell, where a page is the number of
					// visible children. With 9 visible and 30 items, cell 13 goes to 22, page 22/9
					// = 2, announced as page 3. From cell 25 it goes to 34, capped to 29.
					selectedItem += getChildCount();
					if (selectedItem >= maxItems) {
						selectedItem = (maxItems - 1);
					}
					currentPage = selectedItem / getChildCount();
					if (soundManager != null) {
						soundManager.notifyFocusChangeEvent();
					}
				}
				
				/* Realizar la setSelection y efectuar el locutado pertinente. 
				 */
				setSelection(selectedItem);
				if (speaker != null) {
					speaker.stop(20);
				}
				if ((currentPage != -1) && (currentPage != previousPage) && (getNumPages() > 1)) {
					if (speaker != null) {
						speaker.speak(20, context.getString(R.string.access_grid_page) + " " + (currentPage + 1));
					}
					previousPage = currentPage;
				}
				if (speaker != null) {
					speakSelectedItem(20);
				}
				brailleOutSelectedItem();
			}
			return true;
		}
		
		return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	ViewTreeObserver viewTreeObserver = this.getViewTreeObserver();
    	if (viewTreeObserver != null) {
    		// Unregisters this view as a touch-mode change listener after super has attached, so
    		// touch-mode switches are not delivered to it.
    		viewTreeObserver.removeOnTouchModeChangeListener(this);
    	}
    }
        
    @Override
	public boolean isInTouchMode() {
        // Reports touch mode only while the system touch accessibility is active; otherwise false
        // whatever the device's real touch state.
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
        	return true;
        }
        return false;
    }

    @Override
    public boolean onTouchAction() {
    	return false;
    }

    @Override
    public boolean onTouchScrollRight(int numFingers) {
    	return false;
    }

    @Override
    public boolean onTouchScrollLeft(int numFingers) {
    	return false;
    }
            
    @Override
    public boolean onTouchScrollDown(int numFingers) {
    	if (numFingers > 1) {
    		// Acts on multi-finger swipes only. Selects position getChildCount()-1, e.g. 8 with 9
    		// children, and sets previousPage to 8/9 = 0. Returns true for any multi-finger swipe,
    		// even with no children; a single finger returns false.
    		int lastItem = getChildCount() - 1;
    		if (lastItem >= 0) {
    			previousPage = lastItem / getChildCount();
    			setSelection(lastItem);
    			if (soundManager != null) {
    				soundManager.notifyFocusChangeEvent();
    			}
    			if (speaker != null) {
    				speaker.stop(20);
    				speakSelectedItem(20);
    			}
    			brailleOutSelectedItem();
    		}
	    	return true;
    	}
    	return false;
    }
    
    @Override
    public boolean onTouchScrollUp(int numFingers) {
    	// Needs more than one finger and at least one child; otherwise returns false.
    	if ((numFingers > 1) && (getChildCount() > 0)) {
	    	previousPage = 0;
	    	setSelection(0);
	    	if (soundManager != null) {
	    		soundManager.notifyFocusChangeEvent();
	    	}
	    	if (speaker != null) {
	    		speaker.stop(20);
	    		speakSelectedItem(20);
	    	}
	    	brailleOutSelectedItem();
        	return true;
    	}
    	return false;
    }
    
    @Override
    public void populateQuickMenu(AccessibleOptionsMenu menu) {}
    
    @Override
    public boolean onHandleQuickMenuOptionSelected(int optionID) {
    	return false;
    }

	@Override
	public void onReviewCursorEnter() {
		// Reset so the first review move always speaks, even onto the cell explored last time.
		previousReviewItem = GridView.INVALID_POSITION;
		if (speaker != null) {
			speaker.stop(40);
			if (speakControlType == true) {
				speaker.speak(40, context.getString(R.string.access_grid_review_name));
			}
		}
		brailleOutSelectedItem();
	}

	@Override
	public void onReviewCursorLeave() {}
	
	@Override
	public void onReviewCursorDeactivated() {
		if (previousReviewItem != GridView.INVALID_POSITION) {
			// Restores the last explored cell as the selection, then takes focus with the
			// programmatic direction so onFocusChanged does not speak it again.
			setSelection(previousReviewItem);
		}
		requestFocus(1234);
		brailleOutSelectedItem();
	}

	@Override
	public void onReviewMoveToPosition(int x, int y) {
		int selectedItem = getSelectedItemFromPosition(x, y);
		if (selectedItem != GridView.INVALID_POSITION) {
			setSelection(selectedItem);
		}
		// Focus is requested even when no cell lies under the point, and the current selection is
		// then spoken.
		requestFocus(1234);
		
		if (soundManager != null) {
			soundManager.notifyFocusChangeEvent();
		}
		speakSelectedItem(20);
		brailleOutSelectedItem();
	}
	
	/**
	 * Obtiene el índice de la celda que encaja con la posición indicada.
	 * @param x Posición X en la que se encuentra el cursor.
	 * @param y Posición Y en la que se encuentra el cursor.
	 * @return el índice de la celda o GridView.INVALID_POSITION si no se ha encontrado.
	 */
	private int getSelectedItemFromPosition(int x, int y) {
		// Returns an adapter position: child index plus first visible position, e.g. child 2 with
		// first visible 9 gives 11. Bounds are half-open, so a point on a shared edge belongs to
		// the right or lower cell. Child bounds are window coordinates from getLocationInWindow.
		int firstPosition = getFirstVisiblePosition();
		int[] location = new int[2];
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != null) {
				child.getLocationInWindow(location);
				int itemX = location[0];
				int itemY = location[1];
				int itemWidth = child.getWidth();
				int itemHeight = child.getHeight();
				
				if ((x >= itemX) && (x < (itemX + itemWidth))
						&& (y >= itemY) && (y < (itemY + itemHeight))) {
					return i + firstPosition;
				}
			}
		}
		return GridView.INVALID_POSITION;
	}

	@Override
	public void onReviewCursorMove(int x, int y) {
		int selectedItem = getSelectedItemFromPosition(x, y);
		if ((selectedItem != previousReviewItem) && (selectedItem != GridView.INVALID_POSITION)) {
			/* Solo se locuta si el cursor ha pasado a otra celda válida.
			 */
			previousReviewItem = selectedItem;
			Object itemObject = getAdapter().getItem(selectedItem);
			// The cell is already stored as previousReviewItem, so a null item stays silent until
			// the cursor reaches another cell.
			if (itemObject == null) {
				/* Como el objeto es nulo, no se puede convertir en una cadena de texto.
				 * Hay que evitar dar excepciones aquí.
				 */
				return;
			}
			
			String itemText = itemObject.toString();
			if (itemText != null) {
				boolean turnOffListNumbering = (preferences != null ? preferences.getBoolean("access_commonprefs_turnofflistnumbering", false) : false);
				if ((isSpeakCurrentCell()) && (!turnOffListNumbering)) {
					int numItems = getCount();
	        		selectedItem++;
	        		String selectedItemStr = new StringBuilder().append(selectedItem).append(" ").append(context.getString(R.string.access_generic_of)	).append(" ").append(numItems).toString();
	        		itemText = new StringBuilder(itemText).append(" ").append(selectedItemStr).toString();
	        	}
	            if (speaker != null) {
	            	// Current speech is stopped first so fast exploring only speaks the latest
	            	// cell.
	            	speaker.stop(18);
	                speaker.speak(18, itemText);
	            }
			}
			if (soundManager != null) {
				soundManager.notifyFocusExploreEvent();
			}
		}
	}
	
	@Override
	public AccessibleReviewList getReviewList() {
		return null;
	}
	
	@Override
	public boolean onBrailleCommand(BrailleKeys command) {
		return false;
	}
	
	/**
	 * Asigna las SharedPreferences con los valores de configuración globales al AccessibleGridView.
	 * @param preferences el Objeto SharedPreferences a utilizar como base.
	 */
	public void setSharedPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}
    
	/**
	 * Asigna el SoundManager a utilizar como puntero al recurso.
	 * @param sm el SoundManager a utilizar.
	 */
	public void setSoundManager(SoundManager sm) {
		soundManager = sm;
	}
	
	/**
	 * Hace que se locute o no el control cuando se reciba el foco.
	 * @param status a true para locutar el nombre del control, false para no hacerlo.
	 */
	public void setSpeakControlType(boolean status) {
		speakControlType = status;
	}
	
	/**
	 * Configura el comportamiento del grid view.
	 * @param status poner a true para que se comporte como grid view, a false para que navegue por celdas.
	 */
	public void setGridNavigation(boolean status) {
		bGridNavigation = status;
	}
	
	/**
	 * Indica si el objeto está en modo de navegación por rejilla (es decir, si está en el modo de navegación por teclas de dirección en vez de la de locutar y moverse a la celda objetivo).
	 * @return true si está en modo de navegación por teclas, false en otro caso.
	 */
	public boolean isGridNavigation() {
		return bGridNavigation;
	}
	
	/**
	 * Habilita o deshabilita que se locute la celda objetivo además de su contenido.
	 * @param status poner a true para que se locute también la celda objetivo, a false para no hacerlo.
	 */
	public void setSpeakCurrentCell(boolean status) {
		bSpeakCurrentCell = status;
	}
	
	/**
	 * Indica si se locutará la celda objetivo además de su contenido.
	 * @return true si se ha de locutar la celda (junto con su contenido), false en otro caso.
	 */
	public boolean isSpeakCurrentCell() {
		return bSpeakCurrentCell;
	}
	
	public int getSelectedItemPosition() {
		// In that mode the selection comes from internalSelectedItem, set by setSelection and by
		// hover events, instead of the superclass value.
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			return internalSelectedItem;
		}
		return super.getSelectedItemPosition();
	}
	
	@Override
	public void setSelection(int position) {
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			// The position is also kept locally for getSelectedItemPosition in that mode; the
			// superclass is updated in every case.
			internalSelectedItem = position;
		}
		super.setSelection(position);
	}
	
	@TargetApi(12)
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
        {
        	if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            	final int action = event.getAction();
            	switch (action) {
            	case MotionEvent.ACTION_HOVER_MOVE:
            	case MotionEvent.ACTION_HOVER_ENTER: {
            		int x = (int)event.getX();
            		int y = (int)event.getY();
            		int[] screenXY = new int[2];
            		
            		// Convertir las coordenadas del evento a coordenadas de ventana.
            		getLocationInWindow(screenXY);
            		x += screenXY[0];
                    y += screenXY[1];
            		
                    int newItem = getSelectedItemFromPosition(x, y);
                    // Hover only updates the tracked cell. Nothing is spoken, and the event is
                    // consumed even when no cell is under the pointer.
                    if ((newItem != GridView.INVALID_POSITION) && (newItem != internalSelectedItem)) {
                    	internalSelectedItem = newItem;
                    }
                    return true;
            	}
            	}
            }
        }
        return super.onGenericMotionEvent(event);
    }
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		// When the helper reports the event handled, the superclass population is skipped.
		if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event)) {
        	return true;
        }
		return super.dispatchPopulateAccessibilityEvent(event);
	}
}
