/*
 * Returns true only for read-write mounted external storage; read-only or missing storage gives
 * false.
 */
package com.calbelio.decency;

import android.os.Environment;

public class CheckForSDCard {
    public static boolean isSDCardPresent()
    {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        return false;
    }
}
