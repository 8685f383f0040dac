/*
 * Stand-in for the box vendor's system updater (Amlogic OtaUpgradeUtils, not served by any
 * registry): hands an OTA package to Android's RecoverySystem, which reboots into recovery to
 * install it. Needs system rights on a real box.
 */
package com.amlogic.update;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

public class OtaUpgradeUtils {

    /** Progress of an upgrade; may be null. */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    private final Context context;

    public OtaUpgradeUtils(Context context) {
        this.context = context;
    }

    public static void installPackage(Context context, File packageFile) throws IOException {
        RecoverySystem.installPackage(context, packageFile);
    }

    /** The vendor tool watches the battery during an upgrade; a box has none, so nothing to do. */
    public void registerBattery() {
    }

    /** mode: the vendor's install mode; RecoverySystem has one. */
    public boolean upgrade(File packageFile, ProgressListener listener, int mode) throws IOException {
        if (listener != null) {
            listener.onProgress(0);
        }
        RecoverySystem.installPackage(context, packageFile);
        return true;
    }
}
