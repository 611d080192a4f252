package es.cylatro.android.lib.accessibility.reviewcursor;

/**
 * An element that the review cursor (touch or braille) can enter, move over and leave.
 */
public interface AccessibleReviewCursorElement {

    public void onReviewCursorEnter();

    /**
     * Empty by default, since not every element needs it.
     */
    public default void onReviewCursorLeave() {}

    public void onReviewCursorDeactivated();

    public void onReviewCursorMove(int x, int y);

    public void onReviewMoveToPosition(int x, int y);

    public AccessibleReviewList getReviewList();

}
