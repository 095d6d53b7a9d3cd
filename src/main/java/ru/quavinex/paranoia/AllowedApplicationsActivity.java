package ru.quavinex.paranoia;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.quavinex.paranoia.Adapters.AllowedApplicationsListAdapter;
import ru.quavinex.paranoia.Models.App;
import ru.quavinex.paranoia.Utils.DatabaseHelper;

/**
 * The whitelisted applications, with label and icon from the package manager; a row's delete
 * button takes the app off the whitelist.
 */
public class AllowedApplicationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        PackageManager pm = getPackageManager();
        List<App> apps = new ArrayList<>();
        for (App stored : new DatabaseHelper(this).getAppList()) {
            String packageName = stored.getPackageName();
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                apps.add(new App(pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info), packageName, true));
            } catch (PackageManager.NameNotFoundException e) {
                // No longer installed: listed by package, so that it can still be deleted.
                apps.add(new App(packageName, null, packageName, true));
            }
        }
        listView.setAdapter(new AllowedApplicationsListAdapter(this, R.layout.item_allowed_application, apps));
    }
}
