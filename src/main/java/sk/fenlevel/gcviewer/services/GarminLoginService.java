/*
 * Checks a name and password by passing them to the base login with account id 0L. It broadcasts
 * the result code as type and, on RESULT_LOGIN_OK, adds the profile image URL from mService.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;

public class GarminLoginService extends BaseGarminService {
    public static final String BROADCAST_LOGIN_PROGRESS = "loginProgress";
    private int resultCode;

    public GarminLoginService() {
        super("GarminLoginService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getExtras().getString("name");
        String password = intent.getExtras().getString("password");

        resultCode = this.login(this, 0L, name, password);

        Intent localIntent =
                new Intent(BROADCAST_LOGIN_PROGRESS);
        localIntent.putExtra("type", resultCode);
        if (resultCode == RESULT_LOGIN_OK) {
            localIntent.putExtra("image", this.mService.getImage());
        }

        sendBroadcast(localIntent);
        stopSelf();
    }
}
