package es.cylatro.android.app.ma.clock;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;

import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;

import java.util.Vector;

/**
 * Dialog that edits an existing alarm or fills in a new one, writes it through MAAlarmManager on
 * OK, and forwards its own dismissal to the listener given to setOnDismiss.
 */
public class AlarmEditDialog extends AccessibleDialog implements DialogInterface.OnDismissListener{
    // External dismiss listener
    private DialogInterface.OnDismissListener dismissListener;

    // Reference to the caller activity's context
    private Context parentContext=null;

    // Alarm entry being displayed
    private MAAlarmEntry alarmEntry=null;

    // New alarm
    private boolean newAlarm=false;

    // Whether the edit fields have been filled from the entry
    private boolean fieldsFilled=false;

    // Alarm manager for DB operations
    private MAAlarmManager alarmManager=null;

    // Recurrence spinner
    private AccessibleSpinnerMultiple alarmRecurrence=null;

    // Ringtone spinner
    private AccessibleSpinnerMultiple alarmRingtone=null;

    // Active alarm checkbox
    private CheckBox alarmActiveCheckbox=null;

    // Alarm description edit
    private AccessibleEditView alarmDescriptionEdit=null;

    // Alarm time picker
    private AccessibleTimePickerCF alarmTimePicker=null;

    // New selected ringtone
    private String selectedRingtone="";

    // Lists of ringtones
    private Vector<RingtoneInfo> ringtones = null;

    // Background thread
    private Thread backgroundThread = null;

    // Ringtone audio menu
    private AccessibleOptionsMenu ringtoneMenu = null;

    // Media player for playing selected ringtone
    private MediaPlayer mediaPlayer = null;

    // Audio manager
    private AudioManager audioManager = null;

    /**
     * Must be called before the dialog starts, because onStart reads the entry to fill every
     * field. newAlarm decides whether the active checkbox is shown and how the entry is stored.
     */
    public void setAlarmEntry(MAAlarmEntry alarm, boolean newAlarm) {
        alarmEntry=alarm;
        this.newAlarm=newAlarm;
        fieldsFilled=false;
    }

    /**
     * Needed before OK is pressed; saveDialog uses the manager to write the entry and refresh the
     * system alarms.
     */
    public void setAlarmManager(MAAlarmManager manager) {
        alarmManager=manager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        // Let the parent class build the basic dialog
        super.createAccessibleDialog(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.clock_edit_alarm, container);
        parentContext = getContext();
        fieldsFilled=false;

        // Get references to the dialog elements
        alarmRecurrence = (AccessibleSpinnerMultiple)rootView.findViewById(R.id.clock_alarmrecurrence_spinner);
        alarmActiveCheckbox = (CheckBox)rootView.findViewById(R.id.clock_activealarm_checkbox);
        alarmDescriptionEdit = (AccessibleEditView)rootView.findViewById(R.id.clock_alarmdescription_edit);
        alarmTimePicker = (AccessibleTimePickerCF)rootView.findViewById(R.id.clock_alarmtime_picker);
        alarmRingtone = (AccessibleSpinnerMultiple)rootView.findViewById(R.id.clock_alarmringtone_spinner);

        // OK and Cancel buttons handlers
        Button cancelButton = (Button)rootView.findViewById(R.id.clock_editalarm_cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlarmEditDialog.this.dismiss();
            }
        });
        Button okButton = (Button)rootView.findViewById(R.id.clock_editalarm_okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlarmEditDialog.this.saveDialog();
            }
        });

        alarmTimePicker.setIs24HourView(DateFormat.is24HourFormat(parentContext));

        // Get audio manager
        audioManager=(AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Build the alarm tones list in a background thread
        backgroundThread=new Thread (new Runnable (){
            @Override
            public void run(){
                // Written on the background thread. Readers call join() first, so they see the
                // finished list, which is null when there are no alarm tones.
                ringtones = buildToneList(RingtoneManager.TYPE_ALARM);
            }
        });
        backgroundThread.start();

        return rootView;
    }

    public void setOnDismiss(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onStart() {
        // Create the key listener to launch the ringtone selector dialog
        View.OnKeyListener keyListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retVal=false;

                // Only handle enter (D-Pad select or touch RETURN)
                if ( (keyCode==KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode==KeyEvent.KEYCODE_ENTER) ) {
                    // Both the down and the up events of select and Enter are consumed, so the
                    // spinner never gets them. The tone menu opens only on key up, giving one menu
                    // per press.
                    retVal=true;

                    // Only handle the key up event
                    if (event.getAction()==KeyEvent.ACTION_UP) {
                        // Launch the tone selector dialog
                        doToneSelection();
                    }
                }
                return retVal;
            }
        };

        alarmRingtone.setKeyListener(keyListener);

        if (newAlarm) {
            // Remove the active alarm checkbox, since it makes no sense in this context
            if (alarmActiveCheckbox != null) {
                alarmActiveCheckbox.setVisibility(View.GONE);
            }
            // Cleared for new alarms. saveDialog reads the checkbox only when newAlarm is false.
            alarmActiveCheckbox = null;
        } else {
            // Existing alarm, so show the active checkbox with the current state
            alarmActiveCheckbox.setVisibility(View.VISIBLE);
            if (!fieldsFilled) {
                alarmActiveCheckbox.setChecked(alarmEntry.isActive());
            }
        }

        // Set the alarm recurrence options
        if (!fieldsFilled) {
            alarmRecurrence.clearOptions();
            // Option ids are bit flags: Monday 1, Tuesday 2, Wednesday 4 and so on up to Sunday 64.
            // "None" is 0, so it adds no bit when the ids are OR'ed together.
            alarmRecurrence.addOption(0,getActivity().getString(R.string.clock_alarm_recurrence_none));
            alarmRecurrence.addOption(1,getActivity().getString(R.string.clock_alarm_recurrence_monday),alarmEntry.getRecurrenceDay(1));
            alarmRecurrence.addOption(2,getActivity().getString(R.string.clock_alarm_recurrence_tuesday),alarmEntry.getRecurrenceDay(2));
            alarmRecurrence.addOption(4,getActivity().getString(R.string.clock_alarm_recurrence_wednesday),alarmEntry.getRecurrenceDay(4));
            alarmRecurrence.addOption(8,getActivity().getString(R.string.clock_alarm_recurrence_thursday),alarmEntry.getRecurrenceDay(8));
            alarmRecurrence.addOption(16,getActivity().getString(R.string.clock_alarm_recurrence_friday),alarmEntry.getRecurrenceDay(16));
            alarmRecurrence.addOption(32,getActivity().getString(R.string.clock_alarm_recurrence_saturday),alarmEntry.getRecurrenceDay(32));
            alarmRecurrence.addOption(64,getActivity().getString(R.string.clock_alarm_recurrence_sunday),alarmEntry.getRecurrenceDay(64));
        }

        alarmRecurrence.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Restore the default prompt
                SpeechClient client=parentActivity.getSpeechClient();
                if (client!=null) {
                    client.stop(20);
                    client.speakAnnounce(20, getActivity().getString(R.string.clock_activity_name_clock));
                }

            }
        });

        // Set the different parameters
        if (!fieldsFilled) {
            alarmDescriptionEdit.setText(alarmEntry.getName());
            alarmTimePicker.setCurrentHour(alarmEntry.getHour());
            alarmTimePicker.setCurrentMinute(alarmEntry.getMinute());

            selectedRingtone=alarmEntry.getRingtone();
            fieldsFilled=true;
        }

        // Set the focus navigation flow from the recurrence spinner back to the AM/PM button
        // when the 12-hour format is used, or to the minute edit otherwise
        if (!DateFormat.is24HourFormat(getContext())) {
            if (alarmTimePicker.getAmPmButton()!=null) {
                alarmRecurrence.setNextFocusUpId(alarmTimePicker.getAmPmButton().getId());
                alarmRecurrence.setNextFocusLeftId(alarmTimePicker.getAmPmButton().getId());
            }
        } else {
            alarmRecurrence.setNextFocusUpId(alarmTimePicker.getMinuteEdit().getId());
            alarmRecurrence.setNextFocusLeftId(alarmTimePicker.getMinuteEdit().getId());
        }

        // Set the initial focus only when no system accessibility touch service is active
        if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(parentContext)) {
            setFocusOnShow(alarmDescriptionEdit);
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        // Wait for the background ringtones thread to finish
        try {
            // Blocks until the tone list is built so the thread doesn't outlive the dialog. An
            // interrupted join is ignored.
            backgroundThread.join();
        } catch (Exception e) {}

        // Releases any tone preview still playing when the dialog stops.
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener must already be set through setOnDismiss when this runs.
        dismissListener.onDismiss(dialog);
    }

    public void saveDialog() {
        alarmEntry.setHour(alarmTimePicker.getCurrentHour());
        alarmEntry.setMinute(alarmTimePicker.getCurrentMinute());
        alarmEntry.setName(alarmDescriptionEdit.getText().toString());
        alarmEntry.setRingtone(selectedRingtone);

        int[] selection=alarmRecurrence.getSelection();
        // Example: Monday, Wednesday and Friday give 1|4|16 = 21. An empty selection, or only
        // "none", gives 0.
        int newRecurrenceFlags=0;
        for (int idx=0;idx<selection.length;idx++) {
            // Add the new selection
            Log.v("EDIT", "RECURRENCE FLAG: "+selection[idx]);
            newRecurrenceFlags|=selection[idx];
        }

        alarmEntry.setRecurrenceFlags(newRecurrenceFlags);

        // A new alarm is always stored as active. An existing one takes its state from the
        // checkbox.
        if (newAlarm) {
            // Add the new alarm entry to the DB and turn on the alarm right now
            alarmEntry.setActive(true);
            alarmManager.addAlarmToDB(alarmEntry);
        } else {
            // Update the DB entry
            alarmEntry.setActive(alarmActiveCheckbox.isChecked());
            alarmManager.updateAlarmFromDB(alarmEntry);
        }

        SpeechClient client = parentActivity.getSpeechClient();
        if (client != null) {
            // Stop any pending prompt
            client.stop(10000);

            // Notify the status of the saved alarm
            if (alarmEntry.isActive()) {
                client.speak(10000, getActivity().getString(R.string.clock_alarm_set_notification));
            } else {
                client.speak(10000, getActivity().getString(R.string.clock_alarm_not_active_notification));
            }
        }

        // Update system active alarms
        alarmManager.updateSystemAlarms();

        // And dismiss the dialog
        dismiss();
    }

    // Build the alarm tones list
    private Vector<RingtoneInfo> buildToneList(int type) {
        // Stays null when the cursor is null or empty. Callers then show no tone menu.
        Vector<RingtoneInfo> tones = null;
        RingtoneManager manager=new RingtoneManager(getContext());

        // Include DRM so custom ringtones set as alarms are also available
        manager.setIncludeDrm(true);

        // First get the cursor for the selected ringtone type
        manager.setType(type);
        Cursor cursor = manager.getCursor();

        Log.v("EDIT", "Cursor: "+cursor);

        // Move to the first entry and start building if there is any option
        if (cursor != null && cursor.moveToFirst()) {
            // Build the list
            tones=new Vector<RingtoneInfo> ();

            // Tracks the cursor row, so getRingtoneUri(idx) returns the URI for the same row as
            // the title. It must advance in step with moveToNext.
            int idx=0;
            do {
                String title;
                Uri uri;

                // Get the ringtone basic parameters
                title=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                uri=manager.getRingtoneUri(idx);

                RingtoneInfo tone = new RingtoneInfo();
                tone.mTitle=title;
                tone.mUri=uri;
                tones.add(tone);
                idx++;
            }
            while (cursor.moveToNext());
        }

        return tones;

    }

    /**
     * Returns the position of the tone whose URI matches, ignoring case. Returns 0, the first
     * tone, when the list is null or nothing matches, for example when the stored ringtone is no
     * longer installed.
     */
    private int findToneIndexInList(Vector<RingtoneInfo> list, String uri) {
        int idx=0;
        int length;
        if (list != null) {
            length=list.size();
            for (idx=0;idx<length;idx++) {
                // This comparison must be case insensitive
                if (list.get(idx).mUri.toString().compareToIgnoreCase(uri.toString())==0) {
                    return idx;
                }
            }
        }
        // By default return 0
        return 0;
    }

    //////////////////////////////////////////
    // RINGTONE MANAGING
    //////////////////////////////////////////

    // Controller class for handling the incoming events for the selected ringtone
    final class OptionsMenuHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
        Vector<RingtoneInfo> list=null;

        OptionsMenuHandler(Vector<RingtoneInfo> tones) {
            list=tones;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dismiss the menu
            ringtoneMenu.dismiss();

            // Get the selected ringtone to set the new value
            final RingtoneInfo info = list.get(position);
            if (info != null) {
                // Only this field changes here. The entry itself is updated when the dialog is
                // saved.
                selectedRingtone=info.mUri.toString();
            }

            final Handler timerHandler=new Handler();
            // The 500 ms delay lets the menu's dismiss listener run first. That listener stops
            // speech, so the confirmation would otherwise be cut off.
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Speak the confirmation
                    SpeechClient client=parentActivity.getSpeechClient();
                    if (client!=null) {
                        client.stop(20);
                        client.speakAnnounce(20, info.mTitle+" "+getActivity().getString(R.string.access_edit_selected)+". "+getActivity().getString(R.string.clock_activity_name_clock));
                    }
                }
            }, 500);

        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stop playing the previous sound in case it is still playing
            if(mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Get the selected ringtone and play it
            RingtoneInfo info = list.get(position);
            if (info != null) {
                SpeechClient client=parentActivity.getSpeechClient();
                if (client!=null) {
                    client.stop(20);

                    // Create the speech listener to play the selected ringtone when the current speech is completed
                    final class RingtonePlayer implements SpeechClientListener {
                        private Uri uri;

                        RingtonePlayer(Uri mediaUri) {
                            uri=mediaUri;
                        }

                        @Override
                        public void onSpeechCompleted(String operation) {
                            try {
                                // If create fails or start throws, the player is left null so
                                // later cleanup skips it.
                                mediaPlayer = MediaPlayer.create(getContext(), uri);
                                mediaPlayer.start();
                            } catch (Exception e) {
                                mediaPlayer = null;
                            }
                        }
                    }

                    // Position is spoken one-based, e.g. the third of 12 tones reads as "<title> 3
                    // of 12".
                    client.speakNotify(20, info.mTitle+" "+(position+1)+" "+getActivity().getString(R.string.access_generic_of)+" "+list.size(),new RingtonePlayer(info.mUri));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    private void doToneSelection() {
        Log.v("EDIT", "doToneSelection "+ringtones);
        // Wait for the tones background thread to be done
        try {
            // Waits for the tone list if it is still being built. Once the thread has finished,
            // join returns at once. An interrupted join is ignored.
            backgroundThread.join();
        } catch (Exception e) {}

        // With no tones found, the key press does nothing.
        if (ringtones != null) {
            // Create the ringtone options menu
            ringtoneMenu=new AccessibleOptionsMenu(getContext());
            // The menu does no speaking itself. The handler speaks each tone's title and position
            // as it is selected.
            ringtoneMenu.setSpeechClient(null);

            // Add one option per tone
            int numberOfTones=ringtones.size();
            for (int idx=0;idx<numberOfTones;idx++) {
                ringtoneMenu.addOption(idx, ringtones.get(idx).mTitle);
            }

            ringtoneMenu.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // In case of cancellation restore the default prompt
                    Handler handler=new Handler();
                    // Delayed for the same reason as the click confirmation: the dismiss
                    // listener's stop must run before this prompt.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SpeechClient client=parentActivity.getSpeechClient();
                            if (client!=null) {
                                client.stop(20);
                                client.speakAnnounce(20, getActivity().getString(R.string.clock_activity_name_clock));
                            }
                        }
                    }, 500);
                }
            });

            ringtoneMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // At dismissal stop the current prompt and any tone that's being played
                    SpeechClient client = parentActivity.getSpeechClient();
                    if (client!=null) {
                        client.stop(20);
                    }

                    // Closing the menu ends any preview, whether a tone was picked or the menu was
                    // cancelled.
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            });

            // Set the menu item handler for the different tones before showing the menu
            final OptionsMenuHandler handler = new OptionsMenuHandler(ringtones);
            ringtoneMenu.setItemClickListener(handler);

            // Set the default selected item to correspond with the one set in the entry
            ringtoneMenu.setDefaultSelectedItem(findToneIndexInList(ringtones, selectedRingtone));

            // Show the ringtone menu
            ringtoneMenu.show();

            // Set the selection listener on the list view so each tone is previewed when selected
            AccessibleListView listView=ringtoneMenu.getListView();
            // Previews are attached only after show(), and skipped when the menu returns no list
            // view.
            if (listView!=null) {
                listView.setOnItemSelectedListener(handler);
            }
        }
    }

    /*
     * Internal class for ringtone information
     */
    private class RingtoneInfo {
        /**
         * Title from the media store row and URI from RingtoneManager for the same cursor
         * position.
         */
        public String mTitle;
        public Uri mUri;
    }

}
