/*
 * Base activity that handles permission results for its camera and microphone request codes.
 */
package cn.drarito.mobile.tv.activity;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

public class PerMissionActivity extends FragmentActivity {


    public static final int CAMERA_PERMISSION_REQUESTCODE = 1004;
    public static final int MICROPHONE_PERMISSION_REQUESTCODE = 1005;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A granted first result for either code returns without calling super; a denial, an empty
        // result array or any other code falls through to the FragmentActivity handling.
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUESTCODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    return;
                }
                break;
            case MICROPHONE_PERMISSION_REQUESTCODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    return;
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
