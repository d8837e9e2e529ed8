/*
 * Asks the package manager whether any activity can resolve the given intent, so callers can check
 * before launching it.
 */
package com.bravidor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtil {
  public static boolean isIntentAvailable(Intent intent, Context mContext) {
    final PackageManager packageManager = mContext.getPackageManager();
    // MATCH_DEFAULT_ONLY keeps only activities that accept the default category.
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }
}
