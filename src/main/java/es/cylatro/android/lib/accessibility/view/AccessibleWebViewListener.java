package es.cylatro.android.lib.accessibility.view;

/**
 * Receives page-loading events from an AccessibleWebView (set with setWebListener).
 */
public interface AccessibleWebViewListener {

    public void showProgressBar();

    public void hideProgressBar();

    /**
     * @return true if the listener reported the progress itself, so the view does not speak it
     */
    public boolean updateProgress(int progress);

    public void onWebPageCompleted();

    public void showAddressBar();

}
