/*
 * Sends the broadcast action "<own package>.START" to each listed target package that is
 * installed, and skips the app's own package. setPackage limits delivery to that one package, so
 * other apps that listen for the same action don't receive it.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvivel.smscollectcall2.L;

public class Lanvivel2BroadcastSTART {
    private String TAG = "Deowave2BroadcastSTART";
    String[] targetPackageNames = {
            "com.lanvivel.missedcallalert",
    };

    public void send(Context context)
    {
        String packageName = context.getPackageName();
        String broadcastMessage = packageName + ".START";
        for(int i=0;i<targetPackageNames.length;i++) {
            // The match ignores case, so the sender never broadcasts to itself.
            if (targetPackageNames[i].equalsIgnoreCase(packageName)) {
                continue;
            }
            if (L.Util.isInstalledApplication(context, targetPackageNames[i]) == true) {
                    Log.e(TAG, "send(): broadcastMessage=" + broadcastMessage + ", to packageName=" + targetPackageNames[i]);
                Intent intent = new Intent(broadcastMessage);
                intent.setPackage(targetPackageNames[i]);
                context.sendBroadcast(intent);
            }
        }
    }
}
