package es.cylatro.android.app.ma.web;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/// Custom ArrayAdapter class for a ListView that shows downloads and their status
/**
 *
 *  This ArrayAdapter class uses a ViewHolder pattern for improved performance.
 *
 */
public class DownloadManagerAdapter extends ArrayAdapter<DownloadManager.Download>
{
	// DownloadManager singleton
	private DownloadManager dm = null;
	
	// This is the context of a custom ListView in the parent activity.
	Context context = null;
	
	// ID of the view layout resource
	int layoutResourceId = 0;

	// Resources to access localized strings
	Resources res = null;
	
	// This is the dataset for a custom ListView (the adapter binds this to the ListView)
	ArrayList<DownloadManager.Download> data = null;


	/** Constructor
	 *
	 *  Creates a new array adapter, requires the resource for the item view, the Context for
	 *  the parent view and the array that will be mapped with the custom ListView.
	 *
	 * \param context View (Activity) Context.
	 * \param layoutResourceId Layout resource identifier.
	 * \param data dataset for the ListView.
	 * \param _res Resources to access localized strings.
	 */
	public DownloadManagerAdapter(Context context, int layoutResourceId, ArrayList<DownloadManager.Download> data, Resources _res)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.res = _res;
		
		this.dm = DownloadManager.getDownloadManager(); 
	}


	/** Returns the view that represents the data in a particular position.
	 *
	 * \param position Position of the current ListView item.
	 * \param convertView View that can be reused for the current item.
	 * \param parent Parent view to which this item should attach in the future.
	 *
	 * \return View for the current position
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		FileHolder holder = null;

		if(row == null)
		{
			// The cast requires the adapter's context to be an Activity. Any other Context throws
			// ClassCastException when the first row is created.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			// attachToRoot is false because the ListView attaches the row itself. parent is passed
			// only so the row's XML layout params apply.
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new FileHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.image);
			holder.txtTitle = (TextView)row.findViewById(R.id.title);
			holder.txtText = (TextView)row.findViewById(R.id.text);
			holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
			
			// The widgets are looked up once and kept in the tag, so recycled rows skip
			// findViewById.
			row.setTag(holder);
		}
		else
		{
			holder = (FileHolder)row.getTag();
		}

		// The data variable contains all the data that should be filled into this ListView.
		//   Each item represents a row, you will use the position variable to know
		//   what item to show for this view or what item was clicked by the user.
		DownloadManager.Download file = getItem(position);

		// Set the resource draw identifier needed to show an item
		holder.imgIcon.setImageResource(dm.getDownloadImage(file.downloadID));

		// Text of the Download
		String downloadInfo = res.getString(dm.getDownloadStringState(file.downloadID));
		// Icon and state text are fetched from the manager by downloadID, so they rely on that ID
		// still being the item's index in the manager's list.
		holder.txtTitle.setText(downloadInfo);

		// Filename
		holder.txtText.setText(file.filename);

		/// Text the screen reader will say for this row
		String  talkString = downloadInfo + " " + file.filename;

		// Progress
		holder.progressBar.setIndeterminate(file.indeterminate);
		// Progress and the spoken percentage follow the same rule as Download.toString: they
		// appear only when the end is known.
		if (!file.indeterminate)
		{
			holder.progressBar.setProgress(file.percent);

			talkString += " " + file.percent + "%";
		}

		// Set content description, so the screen reader can read the item when in this row
		row.setContentDescription(talkString);

		return row;
	}


	/// Inner class for keeping a row of data widgets (like a database row)
	static class FileHolder
	{
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtText;
		ProgressBar progressBar;
	}

}
