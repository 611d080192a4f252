package es.cylatro.android.lib.accessibility.reviewcursor;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinner;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTextView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

import java.util.Vector;

/**
 * Keeps a flat, ordered list of elements and moves between them by index.
 */
public class BrailleReviewCursor {

	private ViewGroup 						mainView 					= null;
	private AccessibleReviewCursorElement 	currentElement 				= null;
	private AccessibleReviewCursorElement 	topLevelReviewCursorElement	= null;
	// Lista de los elementos aplicables para el cursor de braille
	private Vector<AccessibleReviewCursorElement> mReviewCursorElements = null;
	private SoundManager soundManager = null;

	public void setView (ViewGroup mainView) {
		this.mainView = mainView;
	}

	
	/**
	 * Returns false when there is no view or no visible element. Otherwise it starts on the
	 * focused element if that element is in the list, else on the first element.
	 */
	public boolean activate () {
		this.currentElement = null;

		// Obtenemos los elementos aplicables para el cursor especial ...
		this.mReviewCursorElements = this.getSortedElements(this.mainView);
		if (this.mReviewCursorElements == null) return false;
		for (AccessibleReviewCursorElement elem : this.mReviewCursorElements) {
			Log.e ("EDIT", "Elem: " + elem);
		}

		this.currentElement = getAccessibleViewWithFocus(this.mainView);

		// Verificamos que encontramos el elemento ...
		boolean founded = false;
		for (AccessibleReviewCursorElement elem : this.mReviewCursorElements) {
			if (elem == this.currentElement) {
				founded = true;
				break;
			}
		}
		if (!founded) {
			// No encontramos el elemento correspondiente ...
			// Definimos como elemento por defecto el primer elemento encontrado en el vector ...
			Log.e ("EDIT", "Braille Review Cursor element with focus not found. Defaulting to first");
			// The focused element found above but missing from the list never received
			// onReviewCursorEnter, so it gets no onReviewCursorLeave here.
			this.currentElement = this.mReviewCursorElements.get(0);
		}
		this.brailleOutCurrentElement();

		return true;
	}

	
	/**
	 * Sends only leave. Callers follow this with brailleOutCurrentElement to send enter.
	 */
	private void setCurrentElement (AccessibleReviewCursorElement elem) {
		if (this.currentElement != null) {
			this.currentElement.onReviewCursorLeave();
		}
		this.currentElement = elem;
	}
	
	
	public void brailleOutCurrentElement () {
		if (this.currentElement == null) return;

		this.currentElement.onReviewCursorEnter();
	}
	
	
	public void deactivate () {
		this.setCurrentElement(null);
	}

	/**
	 * Matches the exact class only, so subclasses do not count. All ancestors are checked.
	 */
	private boolean hasParentOfClass (View v, Class<?> cls) {
		ViewParent p = v.getParent ();
		while (p != null) {
			if (p.getClass().equals(cls)) return true;
			p = p.getParent ();
		}
		return false;
	}
	

	/**
	 * Drops plain AccessibleTextView children of spinners, so those children are not reached as
	 * separate elements.
	 */
	private boolean mustFilterView (View v) {
		if (v.getClass().equals(AccessibleTextView.class) && (hasParentOfClass(v, AccessibleSpinner.class) || hasParentOfClass(v, AccessibleSpinnerMultiple.class))) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Pre-order walk: a container element comes before its own nested elements. A hidden child
	 * hides its whole subtree.
	 */
	private void fillElementChild (ViewGroup view, Vector<AccessibleReviewCursorElement> elements) {
		if (view == null) return;
		
		int numChilds = view.getChildCount();
		for (int i = 0; i < numChilds; i++) {
			View child = view.getChildAt(i);
			if (child == null || child.getVisibility() != View.VISIBLE)
				continue;
			if (child instanceof AccessibleReviewCursorElement && !mustFilterView(child)) {
				elements.add((AccessibleReviewCursorElement) child);
			}
			if (child instanceof ViewGroup) {
				this.fillElementChild ((ViewGroup) child, elements);
			}
		}
	}
	
	
	/**
	 * Returns null rather than an empty list.
	 */
	Vector<AccessibleReviewCursorElement> getSortedElements (ViewGroup mainView) {
		Vector<AccessibleReviewCursorElement> elements = new Vector<AccessibleReviewCursorElement> ();

		if (topLevelReviewCursorElement != null) {
			elements.add(topLevelReviewCursorElement);
			return elements;
		}
		
		if (mainView == null) return null;
	
		this.fillElementChild (mainView, elements);
		
		if (elements.size() == 0) return null;

		return elements;
	}


	/**
	 * Walks up from the focused view to the nearest review element. A parent that is not a View
	 * makes the cast throw, and the catch turns that into null.
	 */
	public AccessibleReviewCursorElement getAccessibleViewWithFocus (ViewGroup mainView) {
		if (topLevelReviewCursorElement != null) {
			return topLevelReviewCursorElement;
		}

		if (mainView == null) return null;
		
		try {
			// Obtenemos el elemento que tiene el foco o podría tenerlo ...
			View currentView = mainView.findFocus ();
			while (currentView != null) {
				if (currentView instanceof AccessibleReviewCursorElement) {
					return (AccessibleReviewCursorElement) currentView;
				}
				currentView = (View) currentView.getParent ();
			}
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * Assumes activate succeeded, because the element list must not be null. Always returns true.
	 */
	public boolean onNavigationCommand (int command) {
		switch (command) {
			case 14:
			case 18:
			case 51:
			case 53:
			case 15:
			case 19:
			case 52:
			case 54:
				int index = this.mReviewCursorElements.indexOf (this.currentElement);
				// These four codes step forward and the other four step back.
				boolean next = command == 15 || command == 19 || command == 52 || command == 54;

				// Sin elemento actual se empieza por el primero (siguiente) o por el último (anterior)
				if (index == -1) {
					index = next ? 0 : this.mReviewCursorElements.size() - 1;
				} else if (next) {
					index++;
				} else {
					index--;
				}

				// There is no wrap-around. With 3 elements, stepping forward from index 2 gives 3,
				// so the limit sound plays and the current element stays.
				if (index >= 0 && index < this.mReviewCursorElements.size()) {
					this.setCurrentElement(this.mReviewCursorElements.get (index));
					this.brailleOutCurrentElement();
				} else {
					// Mostramos el aviso de se ha alcanzado el mínimo o el máximo
					if (this.soundManager != null) {
						this.soundManager.notifyLimitReached();
					}
				}
				break;
				
			// Acts only on AccessibleView elements. A view that can't take focus is instead
			// located by its nearest review-element ancestor, using the view's top-left screen
			// position.
			case 4:
				// Damos el foco al elemento actual si es posible ...
				final int requestFlags = 1234; // Para indicar que este foco ha sido dado por el cursor Braille ...
				if (this.currentElement != null && this.currentElement instanceof AccessibleView) {
					View currentView = (View) this.currentElement;
					if (currentView.isFocusable()) {
						try {
							currentView.requestFocus(requestFlags);
							if (this.soundManager != null) {
								this.soundManager.notifyFocusChangeEvent();
							}
						} catch (Exception e) {
							Log.e ("EDIT", "Exception setting focus to control from braille cursor: " + e);
						}
					} else {
						// Buscamos el primer padre que sea elemento del cursor de revisión
						ViewParent currentViewAux = currentView.getParent();
						while (currentViewAux != null && !(currentViewAux instanceof AccessibleReviewCursorElement)) {
							currentViewAux = currentViewAux.getParent();
						}
						if (currentViewAux != null) {
							// Colocamos el foco en la posición de la vista dentro del elemento padre ...
							final int[] loc = new int[2];
							currentView.getLocationOnScreen(loc);
							((AccessibleReviewCursorElement) currentViewAux).onReviewMoveToPosition(loc[0], loc[1]);
							if (this.soundManager != null) {
								this.soundManager.notifyFocusChangeEvent();
							}
						}
					}
				}
				break;
		}
		
		return true;
	}


	public void setTopLevelReviewCursorElement(	AccessibleReviewCursorElement element) {
		
	}



	public void setSoundManager(SoundManager soundManager) {
		this.soundManager  =soundManager;
		
	}
}
