/*
 * Lists the stored events and clears them on request. The list read once from DatabaseHelper is
 * the same list the adapter shows, so the clear handler empties the table, then that list, then
 * redraws.
 */
package ru.quavinex.paranoia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import ru.quavinex.paranoia.Adapters.EventLogAdapter;
import ru.quavinex.paranoia.Models.EventLog;
import ru.quavinex.paranoia.Utils.DatabaseHelper;

/**
 * The event log, newest first, with a button that clears it.
 */
public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        final DatabaseHelper db = new DatabaseHelper(this);
        final List<EventLog> events = db.getEvents();
        final EventLogAdapter adapter = new EventLogAdapter(this, R.layout.item_log, events);
        ((ListView) findViewById(R.id.logList)).setAdapter(adapter);

        findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.clearEvents();
                // Clearing the table alone would leave the rows on screen, because the adapter
                // still holds this list.
                events.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }
}
