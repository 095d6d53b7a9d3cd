/*
 * Draws each app as a card with its name, package and icon, one icon per sensitive permission
 * group and a count of its other permissions. A background colour and risk level are chosen from
 * those permission groups. In whitelist mode a checkbox on each row stores the app through
 * DatabaseHelper.insertApp, and the returned value sets both the App model and the checkbox. Rows
 * are recycled through a ViewHolder in the row tag. Each bind resets every icon's visibility, the
 * background and the checkbox, so a recycled row keeps nothing from the app it showed before.
 */
package ru.quavinex.paranoia.Adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.quavinex.paranoia.Models.App;
import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Utils.DatabaseHelper;

public class ApplicationsListAdapter extends ArrayAdapter<App> {

    Context mContext;
    private List<App> mApps;
    private PackageManager packageManager;
    /**
     * Unboxed in getView, so it must not be null.
     */
    private Boolean isWhiteList;

    public ApplicationsListAdapter(Context context, int textViewResourceId, List<App> appList, Boolean isWhiteList ) {
        super(context, textViewResourceId, appList);
        this.mApps = appList;
        this.mContext = context;
        this.isWhiteList = isWhiteList;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public App getItem(int location) {
        // Returns null only when the list is null; an index outside the list still throws.
        return mApps != null ? mApps.get(location) : null;
    }

    class ViewHolder {
        TextView txtName;
        TextView txtPackage;
        TextView txtPermissionsCount;
        TextView textSwitchApp;
        ImageView imgIcon;
        ImageView imageIndicator;
        ImageView imCameraPerm;
        ImageView imGPSPerm;
        ImageView imLTEPerm;
        ImageView imMicPerm;
        ImageView imSmsPerm;
        ImageView imWiFiPerm;
        RelativeLayout background;
        CheckBox switchApp;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;
        // A new DatabaseHelper is made on every bind and captured by that row's checkbox listener.
        final DatabaseHelper db = new DatabaseHelper(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.item_application, null, true);

            holder = new ViewHolder();
            holder.imgIcon = (ImageView) rowView.findViewById(R.id.appIcon);
            holder.textSwitchApp = (TextView) rowView.findViewById(R.id.switchAppTextView);
            holder.switchApp = (CheckBox) rowView.findViewById(R.id.switchApp);
            holder.txtName = (TextView) rowView.findViewById(R.id.appName);
            holder.txtPackage = (TextView) rowView.findViewById(R.id.packageName);
            holder.txtPermissionsCount = (TextView) rowView.findViewById(R.id.textPermisionsCount);
            holder.imageIndicator = (ImageView) rowView.findViewById(R.id.imageIndicator);
            holder.imMicPerm = (ImageView) rowView.findViewById(R.id.imMicPerm);
            holder.imCameraPerm = (ImageView) rowView.findViewById(R.id.imCameraPerm);
            holder.imSmsPerm = (ImageView) rowView.findViewById(R.id.imSmsPerm);
            holder.imGPSPerm = (ImageView) rowView.findViewById(R.id.imGPSPerm);
            holder.imWiFiPerm = (ImageView) rowView.findViewById(R.id.imWiFiPerm);
            holder.imLTEPerm = (ImageView) rowView.findViewById(R.id.imLTEPerm);
            holder.background = (RelativeLayout) rowView.findViewById(R.id.background);
            holder.switchApp.setTag(getItem(position).getPackageName());
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final App mApp = mApps.get(position);
        holder.imgIcon.setImageDrawable(mApp.getIcon());
        // The checked state is set from the model on every bind, so a recycled checkbox shows this
        // app's state and not the previous one's.
        holder.switchApp.setChecked(mApp.isInList());
        holder.txtName.setText(mApp.getName());
        holder.txtPackage.setText(mApp.getPackageName());

        if (mApp.getAppPermissions().contains("android.permission.ACCESS_NETWORK_STATE")) {
            holder.background.setBackgroundResource(R.drawable.panel_red);
            holder.imageIndicator.setImageResource(R.mipmap.ic_secure_level_high);
        } else {
            holder.background.setBackgroundResource(R.drawable.panel_green);
            holder.imageIndicator.setImageResource(R.mipmap.ic_secure_level_low);
        }
        // Counts the permission groups shown as icons, from 0 to 6. Each group counts once even
        // when it matches two permissions, such as SEND_SMS and READ_SMS.
        int usedPerm = 0;
        if (mApp.getAppPermissions().contains("android.permission.RECORD_AUDIO")) {
            holder.imMicPerm.setVisibility(View.VISIBLE);
            usedPerm++;
        } else {
            holder.imMicPerm.setVisibility(View.GONE);
        }
        if (mApp.getAppPermissions().contains("android.permission.CAMERA")) {
            holder.imCameraPerm.setVisibility(View.VISIBLE);
            usedPerm++;
        } else {
            holder.imCameraPerm.setVisibility(View.GONE);
        }

        // Either SMS permission shows the icon, but the group adds only one to usedPerm.
        if (mApp.getAppPermissions().contains("android.permission.SEND_SMS") ||  mApp.getAppPermissions().contains("android.permission.READ_SMS")) {
            holder.imSmsPerm.setVisibility(View.VISIBLE);
            usedPerm++;
        } else {
            holder.imSmsPerm.setVisibility(View.GONE);
        }

        // Fine and coarse location share one icon and add one to the count between them.
        if (mApp.getAppPermissions().contains("android.permission.ACCESS_FINE_LOCATION") || mApp.getAppPermissions().contains("android.permission.ACCESS_COARSE_LOCATION")) {
            holder.imGPSPerm.setVisibility(View.VISIBLE);
            usedPerm++;
        } else {
            holder.imGPSPerm.setVisibility(View.GONE);
        }

        if (mApp.getAppPermissions().contains("android.permission.ACCESS_WIFI_STATE")) {
            holder.imWiFiPerm.setVisibility(View.VISIBLE);
            usedPerm++;
        } else {
            holder.imWiFiPerm.setVisibility(View.GONE);
        }

        if (mApp.getAppPermissions().contains("android.permission.INTERNET")) {
            holder.imLTEPerm.setVisibility(View.VISIBLE);
            usedPerm++;
        } else {
            holder.imLTEPerm.setVisibility(View.GONE);
        }

        // More than two groups plus INTERNET gives red/high, and more than two without it gives
        // yellow/medium. Anything else, and always this app's own package, gives green/low. For
        // example, CAMERA, RECORD_AUDIO and INTERNET (3 groups) is red; CAMERA, RECORD_AUDIO and
        // ACCESS_FINE_LOCATION is yellow; CAMERA and INTERNET (2 groups) is green.
        if (usedPerm > 2 && mApp.getAppPermissions().contains("android.permission.INTERNET") && !mApp.getPackageName().equals(mContext.getPackageName())) {
            holder.background.setBackgroundResource(R.drawable.panel_red);
            holder.imageIndicator.setImageResource(R.mipmap.ic_secure_level_high);
        } else if (usedPerm > 2 && !mApp.getPackageName().equals(mContext.getPackageName())) {
            holder.background.setBackgroundResource(R.drawable.panel_yellow);
            holder.imageIndicator.setImageResource(R.mipmap.ic_secure_level_medium);
        } else {
            holder.background.setBackgroundResource(R.drawable.panel_green);
            holder.imageIndicator.setImageResource(R.mipmap.ic_secure_level_low);
        }

        if (mApp.getAppPermissions() != null) {
            if (mApp.getAppPermissions().size() == 0) {
                // An empty permission list shows a message instead of a count.
                holder.txtPermissionsCount.setText(mContext.getString(R.string.no_permissions_need));
            } else {
                // Shows the permissions not covered by an icon. For example, an app with 10
                // permissions, whose only tracked ones are SEND_SMS and READ_SMS, has usedPerm 1
                // and shows " + 9".
                holder.txtPermissionsCount.setText(" + " + (mApp.getAppPermissions().size() - usedPerm));
            }
        } else {
            holder.txtPermissionsCount.setText("?");
        }

        // The listener is replaced on every bind so it acts on the app now shown in this row.
        holder.switchApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A result of zero counts as not in the list and any other value as in the list.
                // The checkbox is then set from that result, not from the state the click toggled
                // it to.
                int res = (int)db.insertApp(mApp);
                mApp.setInList(res == 0 ? false : true);
                holder.switchApp.setChecked(res == 0 ? false : true);
            }
        });

        // Outside whitelist mode the checkbox and its label are hidden and the checkbox is
        // disabled, so the row cannot change the stored list.
        if (this.isWhiteList) {
            holder.textSwitchApp.setVisibility(View.VISIBLE);
            holder.switchApp.setVisibility(View.VISIBLE);
            holder.switchApp.setEnabled(true);
        } else {
            holder.switchApp.setEnabled(false);
            holder.textSwitchApp.setVisibility(View.GONE);
            holder.switchApp.setVisibility(View.GONE);
        }

        return rowView;
    }
}
