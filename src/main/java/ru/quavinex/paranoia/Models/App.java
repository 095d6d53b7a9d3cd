/*
 * Holds one application's display data and whitelist flag for the list and database code. It also
 * holds a permission list that starts empty and grows through addAppPermission.
 */
package ru.quavinex.paranoia.Models;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An installed application: label, icon, package, whether it is on the whitelist, and the
 * permissions it requests (never null, empty when it requests none).
 */
public class App {
    private String name;
    private Drawable icon;
    private String packageName;
    private boolean inList;
    /**
     * Starts as an empty list, so addAppPermission works without an earlier setAppPermissions
     * call.
     */
    private List<String> appPermissions = new ArrayList<>();

    public App(String name, Drawable icon, String packageName, boolean inList) {
        this.name = name;
        this.icon = icon;
        this.packageName = packageName;
        this.inList = inList;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isInList() {
        return inList;
    }

    public void setInList(boolean inList) {
        this.inList = inList;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes show up here.
     */
    public List<String> getAppPermissions() {
        return appPermissions;
    }

    /**
     * Replaces the list itself; later adds go into the caller's list.
     */
    public void setAppPermissions(List<String> appPermissions) {
        this.appPermissions = appPermissions;
    }

    public void addAppPermission(String permission) {
        appPermissions.add(permission);
    }
}
