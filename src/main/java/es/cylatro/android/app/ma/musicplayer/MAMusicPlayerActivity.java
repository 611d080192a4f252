/*
 * Browses the device's audio library by artist, album and song and drives a bound playback service
 * from the same activity. ActivityBuildUI wires the list, the transport buttons and a call-state
 * listener, then binds to PlayerService. When the connection arrives, the player view is shown if
 * a song is already playing, the shuffle setting is pushed to the service, and the main menu is
 * rebuilt. setCurrentScreen swaps the list content between a MediaStore cursor and leading fixed
 * menu rows, and records each navigation step in screenHistory so Back can restore it. While the
 * player view is visible, a Handler message loop refreshes it every second.
 */
package es.cylatro.android.app.ma.musicplayer;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.Vector;

/**
 * Screens are switched in place inside one ListView, and a ViewFlipper toggles between that list
 * and the player controls, so all navigation state lives in the fields below rather than in
 * separate activities.
 */
public class MAMusicPlayerActivity extends AccessibleStandardActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * eMain shows only fixed menu rows; the other three screens show rows from a MediaStore
     * cursor, and eAlbum may also carry one fixed row in front of them.
     */
    enum Screen {eMain, eArtist, eAlbum, eSongs};

    /**
     * Delay in milliseconds between player view refreshes; scheduleUpdateUI posts each refresh
     * this far ahead.
     */
    private static final long UPDATE_UI_TIMEOUT = 1000;
    /**
     * Ids of the fixed menu rows and of the quick-menu option; they are matched by value in
     * onCustomItemClick and ActivityQuickMenuOptionSelected, so each must stay distinct.
     */
    private static final int COMMAND_ALL_SONGS = 0x01;
    private static final int COMMAND_ARTISTS =  0x02;
    private static final int COMMAND_ALBUMS = 0x03;
    private static final int COMMAND_NOWPLAYING = 0x05;
    private static final int COMMAND_STOPANDEXIT = 0x06;
    private static final int COMMAND_ALL_ARTIST_SONGS = 0x07;
    private static final int MSG_UPDATEUI = 1;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only results
     * carrying this code and hands others to the base class.
     */
    private static final int PERMISSIONS_REQUEST_INIT = 100;

    /**
     * Back-navigation stack; currentHistoryIndex points at the entry for the screen on display and
     * stays -1 until the first screen is recorded.
     */
    private Vector<ScreenHistoryItem> screenHistory = new Vector<>();
    private int currentHistoryIndex = -1;
    private Screen currentScreen = Screen.eMain;
    /**
     * Fixed rows placed before the cursor rows, or null when the screen has none; adapter row i is
     * customItems[i] when i is below the size, otherwise cursor position i minus that size.
     */
    private Vector<CustomItem> customItems = null;
    /**
     * Owned by this activity: closed and replaced on every screen change and closed in
     * ActivityDestroy.
     */
    private Cursor dataCursor = null;
    private LayoutInflater layoutInflater = null;
    private PlayerListAdapter listAdapter = null;
    /**
     * Artist and album keys that narrow the album and song queries; a copy of it is saved with
     * every history entry and restored on Back.
     */
    private MediaFilter mediaFilter = new MediaFilter();
    /**
     * Set only by mConnection and null until the service is bound, so every use below checks it
     * first.
     */
    private PlayerService mService = null;
    /**
     * Tracks which ViewFlipper child is visible; showPlayerView and hidePlayerView return early on
     * a matching state so the flipper never moves two steps.
     */
    private boolean bShowingPlayerView = false;
    private ListView listView = null;
    private ViewFlipper viewFlipper = null;
    private Handler handler = null;
    private SharedPreferences sharedPreferences = null;
    /**
     * True while the phone rings or a call is off-hook; onPause then pauses playback even when the
     * keep-playing preference is on.
     */
    private boolean onCall = false;
    private PhoneStateListener phoneStateListener = null;
    /**
     * Uptime in milliseconds of the previous Back press, -1 before any press; onBackPressed uses
     * it to ignore a quick second press at the first screen.
     */
    private long lastBackPress = -1;
    /**
     * Set by the stop-and-exit quick-menu option so ActivityDestroy stops the service even when
     * the keep-playing preference is on.
     */
    private boolean bForceStop = false;

    /**
     * Set to null after unbinding in ActivityDestroy so unbindService is called at most once.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mService = ((PlayerService.LocalBinder) service).getService();

            // The connection callback may not be on the UI thread, and the work below touches
            // views, so it is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mService != null) {
                        PlayerInfo playerInfo = mService.getPlayerInfo();

                        // Reopens the player view when the service was already playing, for
                        // example when the activity is started again while the song kept going.
                        if (playerInfo != null && playerInfo.isPlaying) {
                            showPlayerView();
                        }

                        configurePlayerService();

                        // The main menu is rebuilt because its now-playing row depends on
                        // isPlaying, which returned false before the service connected; it is
                        // neither added to history nor spoken again.
                        if (currentScreen == Screen.eMain) {
                            setCurrentScreen(currentScreen, 0, false, false);
                        }
                    }
                }
            });
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mService = null;
        }
    };

    /**
     * Asks for storage permission, sets the icon and preferences page, and starts PlayerService as
     * a started service so it can outlive the binding made later in ActivityBuildUI.
     */
    @Override
    protected void ActivityPreInitialize() {
        // The returned flag is ignored here; a denial is handled asynchronously in
        // onRequestPermissionsResult.
        haveMusicPermissionOrAsk(PERMISSIONS_REQUEST_INIT);

        // Set the initialization icon
        setInitializationIcon(R.drawable.player_icon);

        // Start the service.
        startService(new Intent(getApplicationContext(), PlayerService.class));

        // Add the configuration pages
        addConfigurationPage(R.xml.player_preferences);

        // Create an handler for updating the UI as the song plays
        handler = new Handler() {
            // Each MSG_UPDATEUI refreshes the player view and posts the next one, so the loop runs
            // until hidePlayerView or ActivityDestroy removes the pending message.
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case MSG_UPDATEUI:
                        // Each update reschedules the next one, so the player view refreshes every
                        // UPDATE_UI_TIMEOUT ms until hidePlayerView or ActivityDestroy removes the pending message.
                        updatePlaybackUI();
                        scheduleUpdateUI();
                        break;
                }
            }
        };
    }

    /**
     * Returns true when the API level is below 23, where no runtime request is needed, or when
     * both storage permissions are already granted; otherwise it starts a request with the given
     * code and returns false before the user has answered.
     */
    protected boolean haveMusicPermissionOrAsk(int code) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
                return false;
            }
        }

        return true;
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_INIT) {
            boolean bFinish = false;

            // One denied permission whose rationale should not be shown is enough to treat the
            // denial as permanent and stop checking.
            for (int i = 0; i < permissions.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        bFinish = true;
                        break;
                    }
                }
            }

            // On a permanent denial the user is offered the app's settings page, since asking
            // again would not show a dialog.
            if (bFinish) {
                // The explanation could arrive after so assume this means permanent denial.

                accessibleActivityUtil.messageBox(0, getString(R.string.player_app_name), getString(R.string.access_permissions_denied_msgbox), getString(R.string.access_yes), null, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Go to the app info settings dialog.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package URI with this app's name makes
                        // ACTION_APPLICATION_DETAILS_SETTINGS open this app's own details page.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);

                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                        startActivity(intent);
                        // The activity closes after opening settings, so it starts fresh when the
                        // user comes back.
                        finish();
                    }

                }, null, true);
            } else if (permissions.length > 0) {
                // In all other cases recreate if possible.
                recreate();
            }
        } else {
            // Results for other request codes go to the base activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void ActivityDestroy() {
        // Uses sharedPreferences without a null check, so it relies on ActivityBuildUI having run
        // before destruction.
        Log.i("PLAYER", "bForceStop: " + bForceStop + " Keep: " + sharedPreferences.getBoolean("player_preferences_keepplaying", false));

        // Stop the player UI updates, the call-state listener and the list cursor.
        if (handler != null)
            handler.removeMessages(MSG_UPDATEUI);

        // LISTEN_NONE removes the listener registered in ActivityBuildUI.
        if (phoneStateListener != null)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (dataCursor != null) {
            dataCursor.close();
            dataCursor = null;
        }

        // Unbind us from the service
        if (mConnection != null) {
            // Unbinding alone leaves a started service running; it is stopped only by the
            // stopService call below.
            unbindService(mConnection);
            mConnection = null;
        }

        // Stop the service and clean up if we shouldn't keep playing.
        if (bForceStop == false && (sharedPreferences != null && sharedPreferences.getBoolean("player_preferences_keepplaying", false) == true))
            return;

        Log.i("PLAYER", "Explicitely stopping service");

        // stopService is sent only when a connection was made; with the keep-playing preference on
        // and no forced stop, the method returned before this point.
        if (mService != null)
            stopService(new Intent(this, PlayerService.class));

    }

    @Override
    public void onPause() {
        // Playback is paused when keep-playing is off, or during a call whatever the preference
        // says; with no preferences loaded yet nothing is paused.
        if (sharedPreferences != null &&
                (sharedPreferences.getBoolean("player_preferences_keepplaying", false) == false || onCall)) {
            // Pause the service if it is running.
            if (mService != null)
                mService.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void ActivityBuildUI() {
        // Registering the listener lets any preference change reach configurePlayerService.
        sharedPreferences = getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Continue building the UI
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Set the content view for this activity
        setContentView(R.layout.player_main);

        // Build the UI
        viewFlipper = (ViewFlipper) findViewById(R.id.player_flipper);

        listView = (ListView) findViewById(R.id.player_menulist);

        // The adapter reads customItems, dataCursor and currentScreen live, so every screen change
        // only needs notifyDataSetChanged.
        listAdapter = new PlayerListAdapter();

        // Set the on click listener for the main list
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the tapped row to a fixed row or a cursor row; for example, on the album
                // screen with one fixed row, tapping row 3 calls onDataItemClick(2).
                if (customItems == null || i >= customItems.size()) {
                    if (dataCursor != null) {
                        // scrollPosition holds the number of fixed rows ahead of the cursor rows,
                        // which converts the list position into a cursor position.
                        int scrollPosition = (customItems != null ? customItems.size() : 0);
                        onDataItemClick(i - scrollPosition);
                    }
                } else {
                    CustomItem customItem = customItems.get(i);
                    onCustomItemClick(customItem.id);
                }
            }
        });

        ((ImageButton) findViewById(R.id.player_prevsongbutton)).setOnClickListener(new View.OnClickListener() {
            // Each transport button forwards to the service and does nothing until the service is
            // connected.
            @Override
            public void onClick(View view) {
                if (mService != null)
                    mService.prevSong();
            }
        });

        ((ImageButton) findViewById(R.id.player_nextsongbutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService != null)
                    mService.nextSong();
            }
        });

        ((ImageButton) findViewById(R.id.player_rewindbutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService != null)
                    mService.rewind();
            }
        });

        ((ImageButton) findViewById(R.id.player_forwardbutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService != null)
                    mService.forward();
            }
        });

        ((ImageButton) findViewById(R.id.player_stopbutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService != null)
                    mService.stop();
            }
        });

        ((ImageButton) findViewById(R.id.player_playbutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService != null)
                    mService.pauseOrResume();
            }
        });

        // Instruct the list view to use the built adapter.
        getListView().setAdapter(listAdapter);

        // Set the main screen here
        setCurrentScreen(Screen.eMain, 0, true, false);

        // The main screen was just set without speech and recorded as history entry 0;
        // ActivityFocusChanged announces it once the window gains focus.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing and off-hook both count as being on a call, idle clears it, and other states
        // leave onCall unchanged.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                try {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            onCall = false;
                            Log.e("PLAYER", "Call state changed in MP, idle " + state);
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            onCall = true;
                            Log.e("PLAYER", "Call state changed in MP, offhook " + state);
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            onCall = true;
                            Log.e("PLAYER", "Call state changed in MP, ringing " + state);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // Registration lasts until ActivityDestroy unregisters the same listener object.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Bind to the player service.
        bindService(new Intent(this, PlayerService.class), mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Navigation from user clicks and Back uses this form, which always speaks the new screen.
     */
    private void setCurrentScreen(Screen newScreen, int selectedItem, boolean bAddToHistory) {
        setCurrentScreen(newScreen, selectedItem, bAddToHistory, true);
    }

    /**
     * Requires listAdapter and listView from ActivityBuildUI. It rebuilds the rows for newScreen,
     * refreshes the adapter, selects selectedItem, optionally pushes a history entry and
     * optionally speaks the result.
     */
    private void setCurrentScreen(Screen newScreen, int selectedItem, boolean bAddToHistory, boolean bSpeakNewScreen) {
        currentScreen = newScreen;
        customItems = null;

        if (dataCursor != null) {
            dataCursor.close();
            dataCursor = null;
        }

        /* Create the list of items we want to display here. */
        if (currentScreen == Screen.eArtist) {
            // The artist list is never filtered and is sorted by ARTIST_KEY.
            String projection[] = new String[] {
                    MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST,
                    MediaStore.Audio.Artists.ARTIST_KEY,
                    MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                    MediaStore.Audio.Artists.NUMBER_OF_TRACKS
            };

            // The query may return null, in which case the adapter shows no cursor rows.
            dataCursor = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Artists.ARTIST_KEY);
        } else if (currentScreen == Screen.eAlbum) {
            // The album query takes its selection from mediaFilter.getSqlFilter(), so it depends
            // on keys set earlier by onDataItemClick or restored from history.
            String projection[] = new String[] {
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.ALBUM_KEY,
                    "artist_key"
           };

            // If we have an artist filter display the "All songs by this artist" menu item.
            if (mediaFilter.artistKey != null) {
                // The "all songs" row exists only when an artist was chosen; its click reuses the
                // same artist filter on the songs screen.
                customItems = new Vector<>();
                customItems.add(new CustomItem(COMMAND_ALL_ARTIST_SONGS, R.drawable.player_icon_song, R.string.player_all_songs));
            }

            dataCursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, mediaFilter.getSqlFilter(), null, MediaStore.Audio.Albums.ALBUM_KEY);
        } else if (currentScreen == Screen.eSongs) {
            // The songs query shares mediaFilter with the album screen and is sorted by TITLE_KEY.
            String projection[] = new String[] {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST_KEY,
                    MediaStore.Audio.Media.ALBUM_KEY
            };

            dataCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, mediaFilter.getSqlFilter(), null, MediaStore.Audio.Media.TITLE_KEY);
        } else if (currentScreen == Screen.eMain) {
            // Resetting here means any screen reached from the main menu starts unfiltered.
            mediaFilter.reset();

            if (dataCursor != null) {
                dataCursor.close();
                dataCursor = null;
            }

            customItems = new Vector<>();
            customItems.add(new CustomItem(COMMAND_ARTISTS, R.drawable.player_icon_artist, R.string.player_all_artists));
            customItems.add(new CustomItem(COMMAND_ALBUMS, R.drawable.player_icon_album, R.string.player_all_albums));
            customItems.add(new CustomItem(COMMAND_ALL_SONGS, R.drawable.player_icon_song, R.string.player_all_songs));

            // The now-playing row is added only while the service reports playback, so before the
            // connection it is absent.
            if (isPlaying())
                customItems.add(new CustomItem(COMMAND_NOWPLAYING, R.drawable.player_play, R.string.player_all_nowplaying));
        }

        listAdapter.notifyDataSetChanged();
        listAdapter.getCount();
        // A new screen starts at its top row; one restored from the history at its saved row.
        getListView().setSelection(selectedItem);

        if (bAddToHistory) {
            // Add an item to the history stack
            ScreenHistoryItem histItem = new ScreenHistoryItem();
            // A clone is stored rather than the live mediaFilter object, which onDataItemClick
            // keeps changing.
            histItem.filter = mediaFilter.clone();
            histItem.selectedItem = selectedItem;
            histItem.screen = currentScreen;

            // Example: history [Main, Artists, Albums] with the index at 0 after two Backs;
            // picking Albums inserts at 1 giving [Main, Albums, Artists, Albums], and the loop
            // below trims it to [Main, Albums].
            currentHistoryIndex++;
            screenHistory.insertElementAt(histItem, currentHistoryIndex);

            // Drop every history item after the new one
            int i = currentHistoryIndex + 1;
            while (i < screenHistory.size())
                screenHistory.removeElementAt(i);
        }

        // Callers pass false when the screen is built before speech is wanted, namely the initial
        // build and the rebuild after the service connects.
        if (bSpeakNewScreen)
            speakCurrentScreen();
    }

    /**
     * Each screen follows the same steps: stop any current speech, speak the screen's prompt (the
     * activity title on the main menu), then speak the selected list row.
     */
    private void speakCurrentScreen() {
        // Speak the title of the screen and the default selected item
        if (currentScreen == Screen.eMain) {
            // With no speech client the prompt is skipped but the selected row is still passed to
            // the list for speaking.
            SpeechClient speechClient = getSpeechClient();

            if (speechClient != null) {
                speechClient.stop(20);
                speechClient.speak(20, getTitle().toString());
            }

            ((AccessibleListView) getListView()).speakSelectedItem(20);
        } else if (currentScreen == Screen.eAlbum) {
            SpeechClient speechClient = getSpeechClient();

            if (speechClient != null) {
                speechClient.stop(20);
                speechClient.speak(20, getString(R.string.player_albumsprompt));
            }

            ((AccessibleListView) getListView()).speakSelectedItem(20);
        } else if (currentScreen == Screen.eArtist) {
            SpeechClient speechClient = getSpeechClient();

            if (speechClient != null) {
                speechClient.stop(20);
                speechClient.speak(20, getString(R.string.player_artistsprompt));
            }

            ((AccessibleListView) getListView()).speakSelectedItem(20);
        } else if (currentScreen == Screen.eSongs) {
            SpeechClient speechClient = getSpeechClient();

            if (speechClient != null) {
                speechClient.stop(20);
                speechClient.speak(20, getString(R.string.player_songsprompt));
            }

            ((AccessibleListView) getListView()).speakSelectedItem(20);
        }
    }

    /**
     * dataIndex is already a cursor position. The current selection is saved first so Back can
     * return to the tapped row; then the screen decides whether to drill down or start playback.
     */
    private void onDataItemClick(int dataIndex) {
        updateCurrentHistoryItemSelPos();

        try {
            // A position outside the cursor is only logged; getColumnIndexOrThrow and other cursor
            // errors are caught and logged below.
            if (dataCursor.moveToPosition(dataIndex)) {
                // An album pick clears the artist key, so the song list is filtered by album
                // alone.
                if (currentScreen == Screen.eAlbum) {
                    mediaFilter.artistKey = null;
                    mediaFilter.albumKey = dataCursor.getString(dataCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_KEY));

                    setCurrentScreen(Screen.eSongs, 0, true);
                } else if (currentScreen == Screen.eArtist) {
                    // An artist pick clears the album key and moves to albums; that screen then
                    // shows the "all songs" row.
                    mediaFilter.albumKey = null;
                    mediaFilter.artistKey = dataCursor.getString(dataCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST_KEY));

                    setCurrentScreen(Screen.eAlbum, 0, true);
                } else if (currentScreen == Screen.eSongs) {
                    if (mService != null) {
                        // The service gets the whole filter plus the tapped song's _ID, and the
                        // player view opens only when it reports success.
                        if (mService.startPlaying(mediaFilter, dataCursor.getString(dataCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))))
                            showPlayerView();
                    }
                } else {
                    Log.e("EDIT", "Unsupported screen! " + currentScreen);
                }
            } else {
                Log.e("EDIT", "Cannot move to position " + dataIndex);
            }
        } catch (Exception e) {
            Log.e("EDIT", "onDataItemClick EXCEPTION: " + e);
        }
    }

    /**
     * Saves the current selection, then dispatches on the command id stored with the fixed row.
     */
    private void onCustomItemClick(int itemId) {
        updateCurrentHistoryItemSelPos();

        // The three top-level lists reset the filter so they show the whole library.
        if (itemId == COMMAND_ARTISTS) {
            mediaFilter.reset();
            setCurrentScreen(Screen.eArtist, 0, true);
        } else if (itemId == COMMAND_ALBUMS) {
            mediaFilter.reset();
            setCurrentScreen(Screen.eAlbum, 0, true);
        } else if (itemId == COMMAND_ALL_SONGS) {
            mediaFilter.reset();
            setCurrentScreen(Screen.eSongs, 0, true);
        } else if (itemId == COMMAND_ALL_ARTIST_SONGS) {
            // Keeps the artist key set by the artist pick, so the songs shown are that artist's.
            setCurrentScreen(Screen.eSongs, 0, true);
        } else if (itemId == COMMAND_NOWPLAYING) {
            // Only flips to the player view and adds no history entry, so Back closes it and
            // returns to the same list.
            showPlayerView();
        }
    }

    /**
     * Back closes the player view first, otherwise it steps back one history entry, and at the
     * first entry it leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (bShowingPlayerView) {
            hidePlayerView();
        } else {
            if (screenHistory.size() == 0 || currentHistoryIndex == 0) {
                // A press within 2000 ms of the previous one is ignored here; for example, Back at
                // 1000 ms returns to Main, and a second Back at 1500 ms is dropped instead of
                // closing the activity.
                if (lastBackPress == -1 || SystemClock.uptimeMillis() - lastBackPress > 2000)
                    super.onBackPressed();
            } else if (currentHistoryIndex > 0) {
                // Go back one item in the history
                currentHistoryIndex--;
                // The history entries after the current one are kept until the next forward
                // navigation truncates them.
                ScreenHistoryItem histItem = screenHistory.get(currentHistoryIndex);

                // The restored filter must be set before setCurrentScreen runs, because the
                // screen's query reads mediaFilter.
                mediaFilter = histItem.filter.clone();

                // bAddToHistory is false so going back does not push a new entry.
                setCurrentScreen(histItem.screen, histItem.selectedItem, false);
            }
        }

        // Updated on every press, including one that only closed the player view.
        lastBackPress = SystemClock.uptimeMillis();
    }

    private void updateCurrentHistoryItemSelPos() {
        // The range check covers the -1 start state and an empty history.
        if (currentHistoryIndex >= 0 && currentHistoryIndex < screenHistory.size()) {
            ScreenHistoryItem histItem = screenHistory.get(currentHistoryIndex);

            histItem.selectedItem = getListView().getSelectedItemPosition();
        }
    }

    /**
     * Flips to the player child, focuses play/pause, fills the view at once, then starts the
     * one-second refresh loop.
     */
    private void showPlayerView() {
        if (bShowingPlayerView)
            return;

        // The fade animation is set after the flip.
        viewFlipper.showNext();
        viewFlipper.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        bShowingPlayerView = true;

        // Set the play/pause button as the default focused item.
        findViewById(R.id.player_playbutton).requestFocus();

        // Show the current playing song.
        updatePlaybackUI();

        // Schedule events for updating the player UI.
        scheduleUpdateUI();
    }

    /**
     * Removing pending MSG_UPDATEUI messages ends the refresh loop, because only handleMessage
     * schedules the next one.
     */
    private void hidePlayerView() {
        if (bShowingPlayerView == false)
            return;

        viewFlipper.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        viewFlipper.showPrevious();
        bShowingPlayerView = false;

        // Unschedule all player UI updates
        handler.removeMessages(MSG_UPDATEUI);
    }

    /**
     * Returns null before ActivityBuildUI assigns the field.
     */
    private ListView getListView() {
        return this.listView;
    }

    /**
     * Does nothing until the service is bound and returns PlayerInfo; the try block logs any view
     * or formatting error instead of throwing it into the handler loop.
     */
    private void updatePlaybackUI() {
        if (mService == null)
            return;

        PlayerInfo playerInfo = mService.getPlayerInfo();

        if (playerInfo == null)
            return;

        try {
            TextView songTitleTextView = (TextView) findViewById(R.id.player_songtitle);
            TextView songAlbumTextView = (TextView) findViewById(R.id.player_songalbum);
            TextView songArtistTextView = (TextView) findViewById(R.id.player_songartist);
            TextView songTimesTextView = (TextView) findViewById(R.id.player_playersongtime);

            // An empty or null title, album or artist hides its line rather than showing a blank
            // row.
            if (playerInfo.songTitle == null || playerInfo.songTitle.length() == 0)
                songTitleTextView.setVisibility(View.GONE);
            else {
                songTitleTextView.setVisibility(View.VISIBLE);
                songTitleTextView.setText(playerInfo.songTitle);
            }

            if (playerInfo.albumTitle == null || playerInfo.albumTitle.length() == 0)
                songAlbumTextView.setVisibility(View.GONE);
            else {
                songAlbumTextView.setVisibility(View.VISIBLE);
                songAlbumTextView.setText(playerInfo.albumTitle);
            }

            if (playerInfo.artistName == null || playerInfo.artistName.length() == 0)
                songArtistTextView.setVisibility(View.GONE);
            else {
                songArtistTextView.setVisibility(View.VISIBLE);
                songArtistTextView.setText(playerInfo.artistName);
            }

            // Positions are in milliseconds and formatElapsedTime takes seconds; for example,
            // 83500 ms and 245000 ms show as "01:23 / 04:05".
            songTimesTextView.setText(DateUtils.formatElapsedTime(playerInfo.songCurrentPosition / 1000L) + " / " + DateUtils.formatElapsedTime(playerInfo.songDuration / 1000L));

            Log.e("PLAYER", "why??? " + playerInfo.songCurrentPosition + " - " + DateUtils.formatElapsedTime(playerInfo.songCurrentPosition / 1000L));

            // Paused is checked before playing, so a paused song shows the resume prompt even if
            // isPlaying is also set; the content description is what speech reads for the button.
            if (playerInfo.isPaused) {
                ImageButton playButton = (ImageButton) findViewById(R.id.player_playbutton);

                playButton.setContentDescription(getString(R.string.player_resume_prompt));
                playButton.setImageResource(R.drawable.player_play);
            } else if (playerInfo.isPlaying) {
                ImageButton playButton = (ImageButton) findViewById(R.id.player_playbutton);

                playButton.setContentDescription(getString(R.string.player_pause_prompt));
                playButton.setImageResource(R.drawable.player_pause);
            } else {
                ImageButton playButton = (ImageButton) findViewById(R.id.player_playbutton);

                playButton.setContentDescription(getString(R.string.player_play_prompt));
                playButton.setImageResource(R.drawable.player_play);
            }
        } catch (Exception e) {
            Log.e("PLAYER", "updatePlaybackUI EXCEPTION: " + e);
        }
    }

    /**
     * Posts a single delayed message; the loop continues only because handleMessage calls this
     * again.
     */
    private void scheduleUpdateUI() {
        Message msg = Message.obtain();

        msg.what = MSG_UPDATEUI;
        msg.obj = this;

        handler.sendMessageDelayed(msg, UPDATE_UI_TIMEOUT);
    }

    /**
     * Reports false while unbound or when the service has no player info.
     */
    private boolean isPlaying() {
        if (mService != null) {
            PlayerInfo playerInfo = mService.getPlayerInfo();

            if (playerInfo != null)
                return playerInfo.isPlaying;
        }

        return false;
    }

    /**
     * Presents fixed rows first, then cursor rows, reading the activity's fields on each call
     * rather than holding its own copy.
     */
    private class PlayerListAdapter extends BaseAdapter {

        /**
         * The total is the fixed rows plus the cursor rows; with neither present the list is
         * empty.
         */
        @Override
        public int getCount() {
            int itemCount = 0;

            // Add custom items
            if (customItems != null)
                itemCount += customItems.size();

            // Add data items
            if (dataCursor != null)
                itemCount += dataCursor.getCount();

            return itemCount;
        }

        @Override
        public Object getItem(int i) {
            // Returns the row's display text, or null for a cursor position that cannot be reached
            // or a screen without a matching column.
            if (customItems == null || i >= customItems.size()) {
                if (dataCursor != null) {
                    int nCustomCount = (customItems != null ? customItems.size() : 0);

                    int dataIndex = i - nCustomCount;

                    if (dataCursor.moveToPosition(dataIndex)) {
                        if (currentScreen == Screen.eAlbum)
                            return dataCursor.getString(dataCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                        else if (currentScreen == Screen.eArtist)
                            return dataCursor.getString(dataCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Artists.ARTIST));
                        else if (currentScreen == Screen.eSongs)
                            return dataCursor.getString(dataCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    }
                }
            } else {
                CustomItem customItem = customItems.get(i);

                return getString(customItem.textResId);
            }

            return null;
        }

        /**
         * The position serves as the id; clicks use the position, not this value.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled row when one is given, otherwise it inflates a new row. The icon and
         * text come from the fixed item or from the cursor column for the current screen.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null)
                view = layoutInflater.inflate(R.layout.player_listitem, null);

            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.player_list_icon);
                TextView textView = (TextView) view.findViewById(R.id.player_list_text);

                if (customItems == null || i >= customItems.size()) {
                    if (dataCursor != null) {
                        int nCustomCount = (customItems != null ? customItems.size() : 0);

                        int dataIndex = i - nCustomCount;

                        if (dataCursor.moveToPosition(dataIndex)) {
                            if (currentScreen == Screen.eAlbum) {
                                imageView.setImageResource(R.drawable.player_icon_album);
                                textView.setText(dataCursor.getString(dataCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));
                            } else if (currentScreen == Screen.eArtist) {
                                imageView.setImageResource(R.drawable.player_icon_artist);
                                textView.setText(dataCursor.getString(dataCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)));
                            } else if (currentScreen == Screen.eSongs) {
                                imageView.setImageResource(R.drawable.player_icon_song);
                                textView.setText(dataCursor.getString(dataCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                            }
                        }
                    }
                } else {
                    CustomItem customItem = customItems.get(i);

                    // A resource id of 0 or less leaves that part of a recycled row as it was.
                    if (customItem.iconResId > 0)
                        imageView.setImageResource(customItem.iconResId);

                    if (customItem.textResId > 0)
                        textView.setText(customItem.textResId);
                }
            }

            return view;
        }
    }

    /**
     * Snapshot of one navigation step: which screen, the filter used for its query, and the
     * selected row to restore.
     */
    private class ScreenHistoryItem {

        Screen screen;
        MediaFilter filter = new MediaFilter();
        int selectedItem;
    }

    /**
     * One fixed menu row: its id is a COMMAND_ value that onCustomItemClick matches, with icon and
     * string resource ids for display.
     */
    private class CustomItem {

        public CustomItem(int id, int iconResId, int textResId) {
            this.id = id;
            this.iconResId = iconResId;
            this.textResId = textResId;
        }

        public int id;
        public int iconResId, textResId;
    }

    /**
     * Every preference change, whatever its key, re-applies the service settings.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        configurePlayerService();
    }

    /**
     * Only shuffle is pushed to the service; keep-playing is read directly in onPause and
     * ActivityDestroy. It runs on connection and on each preference change, and does nothing until
     * both the service and preferences exist.
     */
    private void configurePlayerService() {
        if (mService != null && sharedPreferences != null) {
            Log.v("PLAYER", "Keep playing: "+ sharedPreferences.getBoolean("player_preferences_keepplaying", false));
            Log.v("PLAYER", "Shuffle: "+ sharedPreferences.getBoolean("player_preferences_shuffle", false));
            mService.setShuffle(sharedPreferences.getBoolean("player_preferences_shuffle", false));
        }
    }

    /**** Accessibility button handling. */

    @Override
    public boolean ActivityQuickMenuShow(AccessibleOptionsMenu accessibleOptionsMenu) {
        // Adds the stop-and-exit choice to the accessible quick menu.
        accessibleOptionsMenu.addOption(COMMAND_STOPANDEXIT, getString(R.string.player_stop_and_exit));

        return true;
    }

    @Override
    protected void ActivityQuickMenuOptionSelected(int i) {
        // The flag must be set before finish so ActivityDestroy stops the service even when
        // keep-playing is on.
        if (i == COMMAND_STOPANDEXIT) {
            bForceStop = true;
            finish();
        }
    }

    /**
     * Regaining focus re-announces the current screen, which is also how the main menu built
     * silently in ActivityBuildUI first gets spoken.
     */
    @Override
    protected boolean ActivityFocusChanged(boolean bFocused) {
        if (bFocused)
            speakCurrentScreen();

        return true;
    }

    @Override
    protected boolean ActivityUIReady() {
        return true;
    }
}
