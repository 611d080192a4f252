/*
 * A dialog lets the user pick a date with an accessible date picker and hands it to the hosting
 * activity through AccDateSearchableActivityInterface. newInstance stores an optional title and
 * start date as arguments, which onCreate reads back. onCreateView looks up the views, and
 * onActivityCreated, which runs after it, uses them. onActivityCreated fills defaults, sets the
 * picker and wires the Search, Cancel and Back actions. Search goes through readyToSearch, which
 * keeps the dialog open on an invalid date and otherwise reports the chosen time in milliseconds
 * before dismissing.
 */
package es.cylatro.android.app.ma.calendar;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleDatePickerCF;

import java.util.GregorianCalendar;

public class AccessibleSearchDateFragment extends DialogFragment {

    /**
     * Assigned only when the host implements AccDateSearchableActivityInterface; otherwise it
     * stays null and no result is delivered.
     */
    private Activity mActivity;
    private AccessibleDatePickerCF mDatePicker;
    private Button mButtonSearch;
    private Button mButtonCancel;
    private TextView mTitleText;
    private String mTextTitle;
    /**
     * Zero means no start date was given; onActivityCreated then replaces it with the current
     * time.
     */
    private long mStartDate = 0;

    /**
     * Activities hosting AccessibleSearchDateFragment should implement this listener.
     */
    public interface AccDateSearchableActivityInterface {
        /**
         * Conector order used to show the fragment
         */
        AccessibleSearchDateFragment launchAccSearchDateFragment(String title, long startDate);

        /**
         * Passes results up to aplication
         *
         * @param date Calendar data to search from
         */
        void onAccDateSearchPerformed(long date);
    }

    /**
     * An empty Bundle is still set, so that onCreate finds arguments. It then reads a null title
     * and a date of 0, and both become defaults.
     */
    public static AccessibleSearchDateFragment newInstance() {
        final AccessibleSearchDateFragment fragment = new AccessibleSearchDateFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The keys written here must match those read in onCreate.
     */
    public static AccessibleSearchDateFragment newInstance(String title, long startDate) {
        final AccessibleSearchDateFragment fragment = new AccessibleSearchDateFragment();

        Bundle args = new Bundle();

        args.putString("searchTitle", title); //$NON-NLS-1$
        args.putLong("startDate", startDate); //$NON-NLS-1$

        fragment.setArguments(args);

        return fragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on arguments having been set, which both newInstance variants do.
        mTextTitle = getArguments().getString("searchTitle"); //$NON-NLS-1$
        mStartDate = getArguments().getLong("startDate");

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.calendar_date_search, null);

        mTitleText = (TextView) mView.findViewById(R.id.textDateSearchTitle);

        mDatePicker = (AccessibleDatePickerCF) mView.findViewById(R.id.calendar_date_search_datepicker);

        mButtonSearch = (Button) mView.findViewById(R.id.searchDateButton);
        mButtonCancel = (Button) mView.findViewById(R.id.searchDateCancelButton);

        return mView;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // A host of the wrong type is logged but not rejected, so setup continues with mActivity
        // left null.
        if (!(activity instanceof AccDateSearchableActivityInterface)) {
            Log.e("KEYPLAN", "AccessibleSearchDateFragment expects only a AccDateSearchableActivityInterface to"
                    + "create it. Cannot proceed.");
        } else
            mActivity = activity;

        // The default title is the platform's search_go string.
        if (mTextTitle == null)
            mTextTitle = mActivity.getApplicationContext().getString(android.R.string.search_go);

        // For example, newInstance() with no arguments leaves 0 here, so the picker opens on
        // today.
        if (mStartDate == 0) {
            mStartDate = new GregorianCalendar().getTimeInMillis();
        }

        // Title
        mTitleText.setText(mTextTitle);

        // Converts the stored milliseconds into the calendar form that the picker accepts.
        GregorianCalendar startDate = new GregorianCalendar();
        startDate.setTimeInMillis(mStartDate);

        mDatePicker.setCurrentDate(startDate);

        mButtonSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                readyToSearch();
            }
        });

        mButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancel and Back both call announceNextLocation before dismissing; a successful
                // search does not.
                announceNextLocation();
                getDialog().dismiss();
            }
        });

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled on release and consumed by returning true. Other keys return
                // false so that the dialog's default handling still applies.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        announceNextLocation();
                        getDialog().dismiss();
                        return true;
                    }

                }
                return false;
            }
        });

    }

    private void announceNextLocation() {

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private void readyToSearch() {
        // Without a valid host or a picker, it skips straight to dismissing and reports nothing.
        if (mActivity != null && mDatePicker != null) {
            if (!mDatePicker.isValidDate()) {
                AccessibleActivityUtil utilActivity = new AccessibleActivityUtil(mActivity);
                // The dialog stays open because of the return below, so the user can correct the
                // date after pressing OK.
                utilActivity.messageBox(0, "", "", mActivity.getString(android.R.string.ok), //$NON-NLS-1$
                        null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }, null, false);

                return;
            }

            // mActivity is assigned only for hosts implementing the interface, so a non-null
            // mActivity always passes this check.
            if (mActivity instanceof AccDateSearchableActivityInterface)
                ((AccDateSearchableActivityInterface) mActivity)
                        .onAccDateSearchPerformed(mDatePicker.getCurrentDate().getTimeInMillis());
        }
        // Reached after a successful callback, or when the host or picker is missing, but never
        // after an invalid date.
        getDialog().dismiss();
    }
}
