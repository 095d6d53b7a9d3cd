/*
 * Holds one shared static flag, alertAlreadyShow, which starts false.
 */
package ru.quavinex.paranoia.Utils;

public class GlobalHack {
    public static boolean alertAlreadyShow;

    static {
        alertAlreadyShow = false;
    }
}
