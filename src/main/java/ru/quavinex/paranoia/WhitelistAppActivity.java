/*
 * Lists the installed apps that have a launch intent so the user can mark each one in or out of a
 * list kept by DatabaseHelper, with a tab bar that filters by requested permission. Each resume
 * shows a progress dialog and starts a background thread that builds App entries (label, icon,
 * requested permissions, stored list state) and swaps them into fullListApps under its lock. A
 * Handler on the main thread then copies them into installedApps and builds the list adapter.
 * Choosing a tab re-copies fullListApps and narrows it to one permission. Tapping a row records
 * the app through the database, and long-pressing opens a dialog with its permissions and an
 * uninstall button.
 */
package ru.quavinex.paranoia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import devlight.io.library.ntb.NavigationTabBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.quavinex.paranoia.Adapters.ApplicationsListAdapter;
import ru.quavinex.paranoia.Models.App;
import ru.quavinex.paranoia.Utils.DatabaseHelper;

public class WhitelistAppActivity extends AppCompatActivity {
    /**
     * Used by the row-click handler on the main thread, while the loader thread opens its own
     * instance.
     */
    DatabaseHelper db;
    ApplicationsListAdapter mAdapter;
    public SharedPreferences sp;
    PackageManager pm;
    ListView listViewApp;
    /**
     * Kept so the anonymous listeners can pass the activity as the Dialog context.
     */
    Activity mActivity;
    /**
     * Set from the IS_WHITE_LIST intent extra, false when it is absent, and handed to the adapter.
     */
    Boolean isWhiteList = false;

    /**
     * Fetched once in onCreate, so every resume rescans this same snapshot and a package installed
     * later is missed until the activity is recreated.
     */
    List<ApplicationInfo> apps;
    /**
     * The list being shown, touched only on the main thread: refilled from fullListApps and then
     * narrowed by the selected tab.
     */
    List<App> installedApps;
    /**
     * Complete result of the latest load, shared by the loader thread and the main thread; every
     * access here is synchronized on this list.
     */
    List<App> fullListApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_whitelist_app);
        mActivity = this;
        sp = getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);
        db = new DatabaseHelper(getBaseContext());
        pm = getPackageManager();
        apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        installedApps = new ArrayList<>();
        fullListApps = new ArrayList<>();
        listViewApp = (ListView) findViewById(R.id.listViewApp);


        isWhiteList = getIntent().
                getBooleanExtra("IS_WHITE_LIST", false);

        // Six tabs whose order must match the index switch in onEndTabSelected: 0 all, 1 mic, 2
        // camera, 3 SMS, 4 GPS, 5 internet.
        final NavigationTabBar navigationTabBar = (NavigationTabBar) findViewById(R.id.ntb);
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        models.add(
                new NavigationTabBar.Model.Builder(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.btn_radio_settings, null),
                        Color.parseColor("#FFFFFF")
                ).title("ALL").badgeTitle("ALL").build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.permission_mic, null),
                        Color.parseColor("#FFFFFF")
                ).title("MIC").badgeTitle("MIC").build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.permission_camera, null),
                        Color.parseColor("#FFFFFF")
                ).title("CAM").badgeTitle("CAM").build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.permission_sms, null),
                        Color.parseColor("#FFFFFF")
                ).title("SMS").badgeTitle("SMS").build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.permission_gps, null),
                        Color.parseColor("#FFFFFF")
                ).title("GPS").badgeTitle("GPS").build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.permission_lte, null),
                        Color.parseColor("#FFFFFF")
                ).title("Internet").badgeTitle("Internet").build()
        );
        navigationTabBar.setModels(models);

        navigationTabBar.setModelIndex(0, true);

        navigationTabBar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
            @Override
            public void onStartTabSelected(NavigationTabBar.Model model, int index) {

            }

            @Override
            public void onEndTabSelected(NavigationTabBar.Model model, int index) {

                // Restarting from the full list on every tab change keeps a switch from MIC to CAM
                // from filtering an already filtered list.
                List<App> tList = new ArrayList<>();
                installedApps.clear();
                synchronized (fullListApps) {
                    installedApps.addAll(fullListApps);
                }

                String noRemovedPermission;
                // For example, index 2 maps to CAMERA, so only apps whose requested permissions
                // include android.permission.CAMERA stay in the list.
                switch (index) {
                    case 1:
                        noRemovedPermission = Manifest.permission.RECORD_AUDIO;
                        break;
                    case 2:
                        noRemovedPermission = Manifest.permission.CAMERA;
                        break;
                    case 3:
                        noRemovedPermission = Manifest.permission.SEND_SMS;
                        break;
                    case 4:
                        noRemovedPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                        break;
                    case 5:
                        noRemovedPermission = Manifest.permission.INTERNET;
                        break;
                    default:
                        // Reached only for index 0, where the guard below skips filtering, so this
                        // value is never compared.
                        noRemovedPermission = "NOTHING TO DELETE TAG";
                        break;
                }
                if (index != 0) {
                    for (int i = 0; i < installedApps.size(); i++) {
                        if (installedApps.get(i).getAppPermissions().contains(noRemovedPermission)) {
                            tList.add(installedApps.get(i));
                        }
                    }
                    installedApps.clear();
                    installedApps.addAll(tList);
                }
                // mAdapter is assigned in fillApplicationListView, which first runs after the
                // initial load finishes.
                mAdapter.notifyDataSetChanged();
                if (installedApps.size() > 0) {
                    // Scrolls back to the top of the newly filtered list.
                    listViewApp.setSelection(0);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Indeterminate and not cancelable, so it stays up until the Handler dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(
                WhitelistAppActivity.this,
                getResources().getString(R.string.title_whitelist_applications),
                getResources().getString(R.string.message_whitelist_applications),
                true,
                false);

        // Created on the main thread during onResume, so handleMessage runs there and may touch
        // views.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A screen destroyed meanwhile (rotated or closed) has no window or views to touch.
                if (Build.VERSION.SDK_INT >= 17 && isDestroyed()) return;
                progressDialog.dismiss();
                super.handleMessage(msg);
                // Copies the fresh load unfiltered, so after a reload the list shows all apps
                // whatever tab is selected.
                installedApps.clear();
                synchronized (fullListApps) {
                    installedApps.addAll(fullListApps);
                }
                // Builds a new adapter and listeners on each load.
                fillApplicationListView();
            }
        };

        new Thread() {

            @Override
            public void run() {
                // The thread opens its own DatabaseHelper rather than sharing the activity's
                // field.
                DatabaseHelper db = new DatabaseHelper(getBaseContext());
                // Built apart and swapped in whole, so a loader of an earlier resume that is still
                // running never mixes its entries with this one's.
                List<App> loaded = new ArrayList<>();
                for (ApplicationInfo app : apps) {
                    // && binds tighter than ||: the app is skipped when all four checks return
                    // PERMISSION_GRANTED, or when it has no launch intent.
                    if (pm.checkPermission("android.permission-group.MICROPHONE", app.packageName) == PackageManager.PERMISSION_GRANTED
                            && pm.checkPermission("android.permission-group.SMS", app.packageName) == PackageManager.PERMISSION_GRANTED
                            && pm.checkPermission("android.permission-group.CAMERA", app.packageName) == PackageManager.PERMISSION_GRANTED
                            && pm.checkPermission("android.permission-group.PHONE", app.packageName) == PackageManager.PERMISSION_GRANTED
                            || pm.getLaunchIntentForPackage(app.packageName) == null) {
                        continue;
                    }
                    App a = new App(
                            (String) pm.getApplicationLabel(app),
                            app.loadIcon(pm),
                            app.packageName,
                            false);
                    // pi stays null when the package is gone since the snapshot, and the entry is
                    // then kept with no permissions.
                    PackageInfo pi = null;
                    try {
                        pi = pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (pi != null) {
                        String permissions[] = pi.requestedPermissions;
                        if (permissions != null) {
                            for (int i = 0; i < permissions.length; i++) {
                                a.addAppPermission(permissions[i]);
                            }
                        }
                    }
                    // Stored state decides whether the row starts marked as in the list.
                    boolean flag = db.checkAppAccess(app.packageName);
                    a.setInList(flag);
                    if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1) {
                        loaded.add(a);
                    } else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                        loaded.add(a);
                    } else {
                        loaded.add(a);
                    }
                }
                synchronized (fullListApps) {
                    fullListApps.clear();
                    fullListApps.addAll(loaded);
                }
                // The message carries nothing; it only signals that fullListApps is ready.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Binds installedApps to a new ApplicationsListAdapter and attaches the tap and long-press
     * handlers; called on the main thread after each load.
     */
    private void fillApplicationListView() {
        mAdapter = new ApplicationsListAdapter(
                this,
                android.R.layout.simple_list_item_1,
                installedApps,
                isWhiteList);
        listViewApp.setAdapter(mAdapter);

        listViewApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                App app = (App) parent.getItemAtPosition(position);
                // The long result from insertApp is cast to int, and a result of 0 marks the app
                // as out of the list, any other value as in it.
                int res = (int) db.insertApp(app);
                boolean inList = true;
                if (res == 0) {
                    inList = false;
                }
                app.setInList(inList);

                CheckBox sw = (CheckBox) parent.findViewById(R.id.switchApp);
                sw.setChecked(inList);

                // The adapter's own item is updated as well, then redrawn so the row reflects the
                // new state.
                ApplicationsListAdapter la = (ApplicationsListAdapter) listViewApp.getAdapter();
                la.getItem(position).setInList(inList);
                la.notifyDataSetChanged();
            }
        });


        listViewApp.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final App app = (App) parent.getItemAtPosition(position);
                // This local PackageManager shadows the field within the long-press handler.
                PackageManager pm = getApplicationContext().getPackageManager();
                final Dialog dialog = new Dialog(mActivity);
                dialog.setContentView(R.layout.dialog_application_info);
                dialog.setTitle(getResources().getString(R.string.title_activity_whitelist_app_dialog_info_title));

                TextView appName = (TextView) dialog.findViewById(R.id.appName);
                TextView appPackageName = (TextView) dialog.findViewById(R.id.appPackageName);
                ListView appPermissions = (ListView) dialog.findViewById(R.id.appPermissions);
                Button btnUninstall = (Button) dialog.findViewById(R.id.btnUninstall);
                Button btnOk = (Button) dialog.findViewById(R.id.btnOk);

                appName.setText(app.getName());
                appPackageName.setText(app.getPackageName());

                List<String> appPermissionsList = app.getAppPermissions();
                List<Map<String, String>> data = new ArrayList<Map<String, String>>();

                // Each requested permission becomes one row of title and description, and a
                // permission the system does not know is dropped because pinfo stays null.
                for (int i = 0; i < appPermissionsList.size(); i++) {
                    PermissionInfo pinfo = null;
                    Map<String, String> datum = new HashMap<String, String>(2);
                    try {
                        pinfo = pm.getPermissionInfo(appPermissionsList.get(i), PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (pinfo != null) {
                        // For example, android.permission.READ_CONTACTS splits on dots to
                        // READ_CONTACTS and shows as READ CONTACTS.
                        String nameArray[] = pinfo.name.split("\\.");
                        if (nameArray.length > 0) {
                            datum.put("title",nameArray[nameArray.length-1].replace("_"," "));
                        } else {
                            datum.put("title",pinfo.name);
                        }
                        // When the system gives no description, the no_permissions_description
                        // string is shown instead.
                        if (pinfo.loadDescription(pm) != null) {
                            datum.put("desc", (String) pinfo.loadDescription(pm));
                        } else {
                            datum.put("desc", getApplicationContext().getString(R.string.no_permissions_description));
                        }
                        data.add(datum);
                    }
                }

                SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
                        data,
                        android.R.layout.simple_list_item_2,
                        new String[] {"title", "desc"},
                        new int[] {android.R.id.text1,
                                android.R.id.text2}){

                    // Forces the text colors of both lines on every row the adapter creates.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View view =super.getView(position, convertView, parent);

                        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                        TextView text2 = (TextView) view.findViewById(android.R.id.text2);

                        text1.setTextColor(Color.BLACK);
                        text2.setTextColor(Color.DKGRAY);

                        return view;
                    }
                };

                btnUninstall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DELETE with a package: URI asks the system to uninstall; onResume
                        // runs again on return and reloads the list.
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:" + app.getPackageName()));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                appPermissions.setAdapter(adapter);
                ImageView image = (ImageView) dialog.findViewById(R.id.appIcon);
                image.setImageDrawable(app.getIcon());
                dialog.show();
                // Returning true consumes the long press, so the tap handler does not also run.
                return true;
            }
        });
    }
}
