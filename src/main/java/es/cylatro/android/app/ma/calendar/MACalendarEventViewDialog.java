/*
 * Shows the details of one calendar entry in a dialog: a title, a two-column list built from the
 * entry, and Edit and Delete buttons. setParams must supply the entry and the owning activity
 * before the view is created, because onCreateView, loadEntry and the click handlers all read
 * them. Each button records its choice in nButton before notifying the activity, so the activity
 * can read getButton while handling eventViewDialogDismiss. Cancelling the dialog reports through
 * eventDialogCancel instead.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.view.AccessibleDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MACalendarEventViewDialog extends AccessibleDialog {

	private MACalendarActivity mActivity;
	private MACalendarGridEntry mEntry = null;
	/**
	 * Holds the last chosen BUTTON_ constant; it stays 0 if the dialog closes without a button
	 * press.
	 */
	private int nButton = 0;
	public static final int BUTTON_EDIT = 1;
	public static final int BUTTON_DELETE = 2;
	public static final int BUTTON_ADD_REMINDER = 3;
	/**
	 * Shared with the adapter, which keeps its own reference, so loadEntry only has to refill this
	 * list and notify.
	 */
	private ArrayList<EventDetails> items = null;
	private EventDetailsAdapter adapter = null;

	/**
	 * Must be called before the dialog is shown; nothing here checks for a null entry or activity.
	 */
	public void setParams(MACalendarGridEntry entry, MACalendarActivity activity) {
		mEntry = entry;
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.createAccessibleDialog(inflater, container, savedInstanceState);
		View dialogView = inflater.inflate(R.layout.calendar_view_event,
				container);
		((TextView) dialogView
				.findViewById(R.id.calendar_event_view_title_textview))
				.setText(getString(R.string.calendar_event_details));
		items = new ArrayList<EventDetails>();
		final ListView eventDetails = (ListView) dialogView
				.findViewById(R.id.calendar_event_view_list);
		adapter = new EventDetailsAdapter(getContext(),
				R.layout.calendar_event_details, items);
		eventDetails.setAdapter(adapter);
		final View editBtn = dialogView
				.findViewById(R.id.calendar_edit_button);
		// The button's choice is stored before the activity is notified so the activity sees
		// BUTTON_EDIT, and only then is the dialog closed.
		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nButton = BUTTON_EDIT;
				mActivity.eventViewDialogDismiss();
				MACalendarEventViewDialog.this.dismiss();
			}
		});
		View deleteBtn = dialogView
				.findViewById(R.id.calendar_delete_button);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The choice is recorded even when the access check below blocks the deletion, so
				// the activity still sees BUTTON_DELETE.
				nButton = BUTTON_DELETE;
				// 600 is the calendar editor access level
				if (mEntry != null && parentActivity != null
						&& mEntry.getAccessLevel() >= 600) {
					((MACalendarActivity) parentActivity)
							.getCalendarManager().DeleteCalendarEntry(
									mEntry.getEventId());
				}
				mActivity.eventViewDialogDismiss();
				MACalendarEventViewDialog.this.dismiss();
			}
		});

		// Entries below editor access hide both buttons; with no entry they stay visible, and the
		// delete handler's own check then skips the deletion.
		if (mEntry != null && mEntry.getAccessLevel() < 600) {
			dialogView.findViewById(R.id.calendar_edit_button).setVisibility(
					View.GONE);
			dialogView.findViewById(R.id.calendar_delete_button).setVisibility(
					View.GONE);
		}
		loadEntry();
		return dialogView;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mActivity.eventDialogCancel();
		super.onCancel(dialog);
	}

	public MACalendarGridEntry getCurrentEntry() {
		return mEntry;
	}

	public void setButton(int button) {
		nButton = button;
	}

	public int getButton() {
		return nButton;
	}

	/**
	 * Rebuilds the rows from mEntry: subject, an "all day" row only for all-day events, start,
	 * end, location and description. It clears the list first so that a second call does not
	 * duplicate rows. It relies on onCreateView having created items and adapter.
	 */
	public void loadEntry() {
		items.clear();		
		EventDetails detail = new EventDetails();
		detail.setText1(getString(R.string.calendar_subject));
		detail.setText2((mEntry.getVisibleText()!=null) 
				? mEntry.getVisibleText()
				: "");
		items.add(detail);
		if (mEntry.isAllDay()) {
			detail = new EventDetails();
			detail.setText1(getString(R.string.calendar_all_day));
			items.add(detail);			
		}
		// Both formats follow the device's locale and 12/24-hour setting, so start and end read as
		// medium date plus time.
		final DateFormat dfTime = android.text.format.DateFormat.getTimeFormat(getContext());
		final DateFormat dfDate = android.text.format.DateFormat.getMediumDateFormat(getContext());
		detail = new EventDetails();
		Date eventDate = new Date(mEntry.getStartDate());
		detail.setText1(getString(R.string.calendar_start) + ": ");
		detail.setText2(dfDate.format(eventDate) + " "
				+ dfTime.format(eventDate));
		items.add(detail);
		detail = new EventDetails();
		eventDate = new Date(mEntry.getEndDate());
		detail.setText1(getString(R.string.calendar_end) + ": ");
		detail.setText2(dfDate.format(eventDate) + " "
				+ dfTime.format(eventDate));
		items.add(detail);
		detail = new EventDetails();
		detail.setText1(getString(R.string.calendar_location) + ": ");
		detail.setText2(mEntry.getLocation());
		items.add(detail);		
		detail = new EventDetails();
		detail.setText1(getString(R.string.calendar_description) + ": ");
		detail.setText2(mEntry.getDescription());
		items.add(detail);
		adapter.notifyDataSetChanged();
	}
	
	private class EventDetailsAdapter extends ArrayAdapter<EventDetails> {
		private ArrayList<EventDetails> items;

		public EventDetailsAdapter(Context context, int resource,
				ArrayList<EventDetails> items) {
			super(context, resource, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View evtView = convertView;
			// Only inflates a row when there is no recycled view to reuse; either way both text
			// fields are overwritten for the current position.
			if (evtView == null) {
				LayoutInflater inflater = (LayoutInflater) ((AppCompatActivity) parentActivity)
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				evtView = inflater.inflate(R.layout.calendar_event_details,
						null);
			}
			final TextView text1 = (TextView) evtView
					.findViewById(R.id.calendar_event_details_text1);
			text1.setText(items.get(position).getText1());
			final TextView text2 = (TextView) evtView
					.findViewById(R.id.calendar_event_details_text2);
			text2.setText(items.get(position).getText2());
			return evtView;
		}
	}
	
	/**
	 * One list row: a label and a value.
	 */
	private class EventDetails {
		private String text1 = "";
		private String text2 = ""; 
		
		public String getText1() {
			return text1;
		}
		/**
		 * A null value is ignored and the field keeps its previous text, initially "", so a
		 * missing location or description shows as an empty cell.
		 */
		public void setText1(final String value) {
			if (value != null) {
				text1 = value;
			}
		}
		public String getText2() {
			return text2;
		}
		public void setText2(final String value) {
			if (value != null) {
				text2 = value;
			}
		}
		
		@Override
		public String toString() {
			return text1 + ", " + text2;
		}
	}
	

}
