package es.cylatro.android.lib.accessibility.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;

/**
 * Shows an initialization screen while an action is being performed.
 * <br>For example, TTS needs to use this screen while being initialized.
 */
public class AccessibilityInitializationScreen extends Dialog
{
    /** Pointer to parent listener object. */
    private AccessibilityInitializationListener listener = null;
    /** String holding currently requested notification text. */
    private String notificationText = null;
    /** Thread in which initialization actions will be performed. */
    private Thread initThread = null;
    /** Auxiliary variable indicating if current load process was canceled */
    private boolean canceled = false;

    /**
     * Creates an initialization screen with the given parameters.
     * @param imageResource Resource identifier for the image that will be shown in the center of the screen.
     * @param context Handle to application context.
     * @param listener Parent child listener that will receive initialization and cancelation messages.
     */
    public AccessibilityInitializationScreen(int imageResource, Context context, AccessibilityInitializationListener listener)
    {
        // A full-screen theme without a title bar, so the dialog covers the whole activity.
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

        // store pointer to parent listener.
        this.listener = listener;

        // initialize dialog and fill up UI controls
        setContentView(R.layout.accessibility_initialization_layout);
        ImageView image = (ImageView)findViewById(R.id.access_init_image);
        // The layout must contain access_init_image. Otherwise findViewById returns null and this
        // line throws.
        image.setImageResource(imageResource);
    }

    /**
     * Called when the initial screen starts.
     * This method posts the initialization to the UI handler.
     */
    protected void onStart()
    {
        // we must wait until the elements of the form are instantiated.
        View text = findViewById(R.id.access_init_text);
        // Posting through the view defers the work until the dialog's views are attached, and runs
        // it on the UI thread.
        text.post(new Runnable()
        {
            public void run()
            {
                // do not start initialization if the dialog was already canceled
                if (canceled)
                    return;

                // run initialization inside a different thread
                initThread = new Thread(new Runnable()
                {
                    // OnInitializeProgress runs off the UI thread, so the listener must send any
                    // UI change through notifyProgressText or the other notify methods, which post
                    // to the UI thread.
                    public void run()
                    {
                        // initalize
                        listener.OnInitializeProgress();

                        // notify progress complete if not canceled
                        if (canceled == false)
                            notifyProgressComplete();
                    }
                });

                // run thread.
                initThread.start();
            }
        });
    }

    /**
     * Called when initialization is canceled.
     */
    public void cancel()
    {
        // dismiss dialog
        super.cancel();

        // set as canceled
        canceled = true;

        // send the cancel message to parent
        listener.OnInitializeCancel();

        // wait for the thread to end
        try
        {
            // join blocks the calling thread until OnInitializeProgress returns, so
            // OnInitializeCancel must make it finish. If cancel arrives before the thread was
            // created, initThread is still null and the exception is swallowed.
            initThread.join();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Called when progress text needs to be notified to the user.
     * @param notification Progress text that will be shown.
     */
    public void notifyProgressText(String notification)
    {
        // set the currently requested notification
        notificationText = notification;

        // as long as we must change data shown in the UI, we must do it using the UI handler
        final View text = findViewById(R.id.access_init_text);
        // The runnable reads notificationText when it runs, not when it is posted, so several
        // quick calls may show only the latest text.
        text.post(new Runnable()
        {
            public void run()
            {
                // show the new text in the dialog
                TextView textCtl = (TextView)text;
                textCtl.setText(notificationText);
            }
        });
    }

    /**
     * Called when progress is canceled.
     */
    public void notifyProgressCancel()
    {
        // set as canceled so that completion is not notified
        canceled = true;

        // as long as we must change data shown in the UI, we must do it using the UI handler
        final View text = findViewById(R.id.access_init_text);
        // Posting keeps cancel on the UI thread, and avoids the init thread joining itself when
        // this is called from inside OnInitializeProgress.
        text.post(new Runnable()
        {
            public void run()
            {
                // destroy dialog.
                cancel();
            }
        });
    }

    /**
     * Called when progress completes.
     */
    public void notifyProgressComplete()
    {
        // as long as we must change data shown in the UI, we must do it using the UI handler
        final View text = findViewById(R.id.access_init_text);
        // Called from the init thread as its last step, so the posted join below only waits for
        // that thread to exit.
        text.post(new Runnable()
        {
            public void run()
            {
                // wait for the thread to end
                try
                {
                    initThread.join();
                }
                catch (Exception e)
                {
                    // Each step has its own try block, so a failure in one still lets the dialog
                    // close and the listener be notified.
                    Log.e("EDIT", "notifyProgressComplete EXCEPTION 1: "+e);
                }
                // destroy dialog
                try
                {
                    dismiss();
                }
                catch (Exception e)
                {
                    Log.e("EDIT", "notifyProgressComplete EXCEPTION 2: "+e);
                }
                // return control to the parent.
                try
                {
                    // Completion is reported only after the dismiss attempt, and never when
                    // canceled was already set as progress returned.
                    listener.OnInitializeComplete();
                }
                catch (Exception e)
                {
                    Log.e("EDIT", "notifyProgressComplete EXCEPTION 3: "+e+" "+listener);

                }
            }
        });
    }
}
