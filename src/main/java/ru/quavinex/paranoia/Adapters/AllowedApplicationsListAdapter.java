/*
 * Shows the allowed applications as rows with an icon, a name and a delete button. The delete
 * button removes the entry from the adapter's list and from the database. Rows are recycled
 * through a ViewHolder kept in each row's tag. getView rebinds the data and replaces the delete
 * listener on every call, so the listener and the button tag always match the row's current
 * position and app. The list given to the constructor is the one ArrayAdapter holds, and deleting
 * changes it in place.
 */
package ru.quavinex.paranoia.Adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.quavinex.paranoia.Models.App;
import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Utils.DatabaseHelper;

public class AllowedApplicationsListAdapter extends ArrayAdapter<App> {

    Context mContext;
    private List<App> mApps;
    private PackageManager packageManager;

    public AllowedApplicationsListAdapter(Context context, int textViewResourceId, List<App> appList ) {
        super(context, textViewResourceId, appList);
        this.mApps = appList;
        this.mContext = context;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public App getItem(int location) {
        // Returns null only when the list is null; an index outside the list still throws.
        return mApps != null ? mApps.get(location) : null;
    }

    class ViewHolder {
        TextView txtName;
        ImageView imgIcon;
        ImageButton delButton;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;
        // A new DatabaseHelper is made on every bind and captured by that row's delete listener.
        final DatabaseHelper db = new DatabaseHelper(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.item_allowed_application, null, true);

            holder = new ViewHolder();
            holder.imgIcon = (ImageView) rowView.findViewById(R.id.appIcon);
            holder.txtName = (TextView) rowView.findViewById(R.id.appName);
            holder.delButton = (ImageButton) rowView.findViewById(R.id.delButton);
            // Keeping the holder in the row tag lets a recycled row skip the findViewById lookups.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Recycled rows must carry the current position
        holder.delButton.setTag(position);

        final App mApp = mApps.get(position);
        holder.imgIcon.setImageDrawable(mApp.getIcon());
        holder.txtName.setText(mApp.getName());


        holder.delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the tag set on this bind. For example, tapping the row
                // at position 2 removes mApps index 2, then deletes that app's package from the
                // database.
                Integer index = (Integer) v.getTag();
                // intValue() selects List.remove(int), which removes by index; passing the Integer
                // would call remove(Object) and search for an equal element instead.
                mApps.remove(index.intValue());
                db.deleteApp(mApp.getPackageName());
                // Redrawing shifts the remaining rows up, and each one gets its new position in
                // the button tag.
                notifyDataSetChanged();
            }
        });
        return rowView;
    }
}
