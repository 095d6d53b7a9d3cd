/*
 * Shows event log entries, one row each, with an icon chosen from the event's type code, the event
 * name and its time split over two lines. Rows are recycled through a ViewHolder kept in each
 * row's tag. The count, items and ids all come straight from the list passed to the constructor.
 * An event with an empty name gets an empty row.
 */
package ru.quavinex.paranoia.Adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.quavinex.paranoia.Models.EventLog;
import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Utils.Tools;

public class EventLogAdapter extends ArrayAdapter<EventLog> {
    /**
     * Reassigned at the start of every getView, so it holds only the row being bound in that call.
     */
    private ViewHolder holder = null;
    private List<EventLog> mEvents;
    private Context mContext;
    private PackageManager packageManager;

    public EventLogAdapter(Context context, int textViewResourceId, List<EventLog> eventsList) {
        super(context, textViewResourceId, eventsList);
        this.mEvents = eventsList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // The count follows the constructor's list, so changes to that list show after
        // notifyDataSetChanged.
        return mEvents.size();
    }

    @Override
    public EventLog getItem(int position) {
        return mEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id points to a different event once the list changes.
        return position;
    }

    class ViewHolder {
        TextView eventName;
        TextView eventTime;
        ImageView eventType;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;

        // getContext() returns the context given to the constructor, the same one kept in
        // mContext.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.item_log, null, true);

            holder = new ViewHolder();

            holder.eventType = (ImageView) rowView.findViewById(R.id.appIcon);
            holder.eventName = (TextView) rowView.findViewById(R.id.appName);
            holder.eventTime = (TextView) rowView.findViewById(R.id.time);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        EventLog mEvent = mEvents.get(position);

        Drawable icon;

        // Choose the icon by the event type code
        switch (mEvent.getType()) {
            // The EVENT_ codes share the unsafe icons that their SWITCH_..._OFF codes also use.
            case Tools.EVENT_MIC:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_mic_unsafe_pressed);
                break;
            case Tools.EVENT_SMS:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_sms_unsafe_pressed);
                break;
            case Tools.EVENT_CAM:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_camera_unsafe_pressed);
                break;
            case Tools.EVENT_WIFI:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_wifi_unsafe_pressed);
                break;
            case Tools.EVENT_LTE:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_lte_unsafe_pressed);
                break;
            case Tools.EVENT_GPS:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_gps_unsafe_pressed);
                break;
            // Codes that turn protection on, or block the microphone, use the safe icons. The
            // microphone monitor code uses the watch icon.
            case Tools.SWITCH_MIC_BLOCK:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_mic_safe_pressed);
                break;
            case Tools.SWITCH_SMS_ON:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_sms_safe_pressed);
                break;
            case Tools.SWITCH_CAM_ON:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_camera_safe_pressed);
                break;
            case Tools.SWITCH_WIFI_ON:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_wifi_safe_pressed);
                break;
            case Tools.SWITCH_LTE_ON:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_lte_safe_pressed);
                break;
            case Tools.SWITCH_GPS_ON:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_gps_safe_pressed);
                break;
            // Codes that switch everything on or off use the lock icons instead of a per-sensor
            // button.
            case Tools.SWITCH_ALL_ON:
                icon = ContextCompat.getDrawable(mContext, R.drawable.ic_lock_safe);
                break;
            case Tools.SWITCH_MIC_MON:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_mic_watch_pressed);
                break;
            case Tools.SWITCH_SMS_OFF:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_sms_unsafe_pressed);
                break;
            case Tools.SWITCH_CAM_OFF:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_camera_unsafe_pressed);
                break;
            case Tools.SWITCH_WIFI_OFF:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_wifi_unsafe_pressed);
                break;
            case Tools.SWITCH_LTE_OFF:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_lte_unsafe_pressed);
                break;
            case Tools.SWITCH_GPS_OFF:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_gps_unsafe_pressed);
                break;
            case Tools.SWITCH_ALL_OFF:
                icon = ContextCompat.getDrawable(mContext, R.drawable.ic_lock_unsafe);
                break;
            case Tools.SWITCH_MIC_OFF:
                icon = ContextCompat.getDrawable(mContext, R.drawable.button_mic_unsafe_pressed);
                break;
            // Any code not listed above falls back to the warning lock icon.
            default:
                icon = ContextCompat.getDrawable(mContext, R.drawable.ic_lock_warning);
                break;
        }

        // Only events with a non-empty name fill the row; a recycled row of one without a name is
        // emptied. getName must not return null.
        if (mEvent.getName().length() > 0) {
            // The formatted time is split on spaces, and its first two parts go on separate lines.
            // For example, "x y z" shows "x" over "y", and "z" is dropped. The time needs at least
            // one space, or reading aTime[1] throws ArrayIndexOutOfBoundsException.
            String[] aTime = mEvent.getFormatedTime().split(" ");
            holder.eventType.setImageDrawable(icon);
            holder.eventName.setText(mEvent.getName());
            holder.eventTime.setText(aTime[0] + "\n" + aTime[1]);
        } else {
            // Clearing the icon and both texts stops a recycled row from showing the previous
            // event.
            holder.eventType.setImageDrawable(null);
            holder.eventName.setText("");
            holder.eventTime.setText("");
        }
        return rowView;
    }
}
