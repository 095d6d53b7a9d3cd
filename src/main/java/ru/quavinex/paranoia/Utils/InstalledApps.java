/*
 * Lists installed packages as App models carrying their label, icon and requested permissions, but
 * leaves out system packages, other than this app, that hold both microphone and camera grants.
 * withPermission checks a package name against that list. Each call to withPermission rebuilds the
 * whole list through getAppsByPermission, so it costs a full package scan.
 */
package ru.quavinex.paranoia.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quavinex.paranoia.Models.App;

public class InstalledApps {
	
	private Context mContext;
	
	public InstalledApps(Context mContext){
			this.mContext=mContext;
	}
	
	 public  ArrayList<App> getAppsByPermission() {
	    PackageManager pm = mContext.getPackageManager();
	         	 
	    // получим список приложений с полным набором разрешений
	    List<PackageInfo> packList = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
	    ArrayList<App> appsWhichUsedPermission = new ArrayList<App>();
	    // A package is dropped only when all four tests hold: system flag set, not this app,
	    // RECORD_AUDIO granted and CAMERA granted. A system app holding just one of the two grants
	    // is still listed.
	    for (PackageInfo pakkage : packList) {
	      // пропускаем системные приложения (кроме нашего), которым выданы и микрофон, и камера
	      if ((pakkage.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
	          && !pakkage.packageName.equals(mContext.getPackageName())
	          && pm.checkPermission("android.permission.RECORD_AUDIO", pakkage.packageName) == PackageManager.PERMISSION_GRANTED
	          && pm.checkPermission("android.permission.CAMERA", pakkage.packageName) == PackageManager.PERMISSION_GRANTED) {
	        continue;
	      }
	    String appName = pakkage.applicationInfo.loadLabel(pm).toString();
	      String appPackage=pakkage.packageName;
	      // If the icon lookup fails, the App is still added, with a null icon.
	      Drawable icon = null;
	      try {
	        icon = pm.getApplicationIcon(appPackage);
	      } catch (PackageManager.NameNotFoundException e){
	      }
	      // вот теперь добавим подробности разрешений к списку, если они есть
	      App InstApp=new App(appName, icon, appPackage, false);
	      // Packages that request no permissions have a null requestedPermissions, so
	      // setAppPermissions is never called for them.
	      if(pakkage.requestedPermissions!=null){
	        List<String> permissionList = Arrays.asList(pakkage.requestedPermissions);
	        InstApp.setAppPermissions(permissionList);
	      }
	      appsWhichUsedPermission.add(InstApp);
	    }
	    
	    return appsWhichUsedPermission;
	  }
	  
 /**
  * Returns true on the first App whose package name matches. It returns false both for a package
  * that is not installed and for one dropped by the filter above.
  */
 public  boolean withPermission(String packageName){
  boolean status=false;
  ArrayList<App> uses=getAppsByPermission();
  for (App app:uses){
      if(app.getPackageName().equals(packageName)){
       status=true;
       break;
      }
  }
  return status;
 } 
}
