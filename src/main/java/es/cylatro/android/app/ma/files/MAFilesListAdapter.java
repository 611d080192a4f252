/*
 * Renders each MAFileManager as a list row with an icon and its name, reusing recycled row views
 * through a holder kept in the view tag. It also sets each row's spoken content description, using
 * a localized up-one-level label for the .. entry.
 */
package es.cylatro.android.app.ma.files;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MAFilesListAdapter extends ArrayAdapter<MAFileManager> {
	Context context; 
    int layoutResourceId;
    Resources res = null; 
    ArrayList<MAFileManager> data = null;
    
	public MAFilesListAdapter(Context context, int layoutResourceId, ArrayList<MAFileManager> data, Resources res) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.res = res;
    }
      
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds its FileHolder in the tag, so the child views are looked up
        // only when a row is first inflated.
        View row = convertView;
        FileHolder holder = null;
       
        if (row == null){
            // The context must be an Activity, or this cast fails.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
           
            holder = new FileHolder();
            holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
           
            row.setTag(holder);
        } else {        	
            holder = (FileHolder)row.getTag();
        }     
       
        MAFileManager file = getItem(position);
        holder.txtTitle.setText(file.getName());
        holder.imgIcon.setImageResource(file.getFormatImage());

        // Rows with a null or empty name keep whatever content description the recycled view
        // already had.
        if (file.getName() != null && file.getName().length() > 0)
        	if (file.getName().compareTo("..") == 0)
        		row.setContentDescription(res.getString(R.string.files_PathUp));
        	else
        		row.setContentDescription(file.getName());
        
        return row;
    }
   
    /**
     * Caches a row's child views so they are not looked up again for each bind.
     */
    static class FileHolder
    {
        ImageView imgIcon;
        TextView txtTitle;
    }
}
