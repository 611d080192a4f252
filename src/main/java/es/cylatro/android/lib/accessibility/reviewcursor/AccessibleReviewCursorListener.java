package es.cylatro.android.lib.accessibility.reviewcursor;

/**
 * Receives the activation state of the review cursor.
 */
public interface AccessibleReviewCursorListener {

    public void onReviewCursorActivated();

    public void onReviewCursorDeactivated();

    public void onReviewCursorFocus(AccessibleReviewCursorElement element);

}
