package me.lorlato.sdk.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device tells of its apps and users: the installed apps outside the system image and
 * the name of the first account on the device.
 */
final class AppStats {

    private final Context context;

    AppStats(Context context) {
        this.context = context;
    }

    final List<String> getApps() {
        List<String> apps = new ArrayList<String>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            // Apps with FLAG_SYSTEM set came with the system image, so only the others are listed.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.add(info.packageName);
            }
        }
        return apps;
    }

    /** Null when the device holds no account that this app may see. */
    final String getLastLoggedInUser() {
        // The first account in the order AccountManager returns is taken. Which accounts it
        // returns depends on what this app may see.
        Account[] accounts = AccountManager.get(context).getAccounts();
        return accounts.length == 0 ? null : accounts[0].name;
    }
}
