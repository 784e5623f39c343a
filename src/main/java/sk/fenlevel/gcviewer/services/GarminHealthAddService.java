/*
 * Uploads one body composition entry. Values from the intent extras are copied into a FIT weight
 * scale message, which is written to weight.fit in the app's external files directory and sent
 * through addHealth. The reply text decides whether a complete or an error broadcast follows the
 * start broadcast.
 */
package sk.fenlevel.gcviewer.services;

import android.content.Intent;
import android.os.Bundle;

import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.WeightScaleMesg;

import java.io.File;
import java.util.Date;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;

public class GarminHealthAddService extends BaseGarminService {
    public static final String BROADCAST_HEALTH_ADD_PROGRESS = "healthAddProgress";
    private long accountId;

    public GarminHealthAddService() {
        super("GarminHealthAddService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        Intent localIntent = new Intent(this.BROADCAST_HEALTH_ADD_PROGRESS);
        localIntent.putExtra("type", INTENT_TYPE_START);
        this.sendBroadcast(localIntent);

        Bundle bundle = intent.getExtras();
        this.accountId = bundle.getLong("accountId");

        DB.initialize(this.getApplicationContext());

        WeightScaleMesg wsm = new WeightScaleMesg();
        // Each field is set only when its key is present, so absent measurements stay unset in the
        // message.
        if (bundle.containsKey("weight")) {
            wsm.setWeight(bundle.getFloat("weight"));
        }

        if (bundle.containsKey("dailyCaloricIntake")) {
            // The value under dailyCaloricIntake is stored in the message's active MET field.
            wsm.setActiveMet(bundle.getFloat("dailyCaloricIntake"));
        }

        if (bundle.containsKey("bodyWater")) {
            wsm.setPercentHydration(bundle.getFloat("bodyWater"));
        }

        if (bundle.containsKey("bodyFat")) {
            wsm.setPercentFat(bundle.getFloat("bodyFat"));
        }

        if (bundle.containsKey("bodyVisceralFat")) {
            // Read with getShort, so the extra must have been put as a short; Bundle returns 0 for
            // a value of another type.
            wsm.setVisceralFatRating(bundle.getShort("bodyVisceralFat"));
        }

        if (bundle.containsKey("bodyMuscleMass")) {
            wsm.setMuscleMass(bundle.getFloat("bodyMuscleMass"));
        }

        if (bundle.containsKey("bodyBoneMass")) {
            wsm.setBoneMass(bundle.getFloat("bodyBoneMass"));
        }

        if (bundle.containsKey("bodyPhysiqueRating")) {
            wsm.setPhysiqueRating(bundle.getShort("bodyPhysiqueRating"));
        }

        if (bundle.containsKey("bodyMetabolicAge")) {
            wsm.setMetabolicAge(bundle.getShort("bodyMetabolicAge"));
        }

        // time is in milliseconds since the epoch; a missing key reads as 0.
        wsm.setTimestamp(new DateTime(new Date(bundle.getLong("time"))));

        File file = new File(this.getApplicationContext().getExternalFilesDir(null), "weight.fit");
        FileEncoder encoder = new FileEncoder(file);
        encoder.write(wsm);
        // The encoder is closed before the upload so that the file is complete when it is read.
        encoder.close();

        boolean worked = true;

        try {
            GarminConnectApi connect = GCViewerApp.getInstance().getUserComponent(accountId).getGarminConnect();

            String resp = connect.addHealth(file, "text/html");
            // Success needs uploadId to appear exactly twice with at least four characters between
            // the two occurrences. For example, the reply a uploadId 1234 uploadId b splits into
            // three parts whose middle part, space 1234 space, has six characters. A null reply
            // fails at split and is reported as an error.
            String[] parts = resp.split("uploadId");
            if (!(parts.length == 3 && parts[1].length() >= 4)) {
                throw new Exception("upload error");
            }
        } catch (Exception e) {
            worked = false;
            e.printStackTrace();
        }

        if (worked) {
            localIntent = new Intent(BROADCAST_HEALTH_ADD_PROGRESS);
            localIntent.putExtra("type", INTENT_TYPE_COMPLETE);
            sendBroadcast(localIntent);
        } else {
            localIntent = new Intent(BROADCAST_HEALTH_ADD_PROGRESS);
            localIntent.putExtra("type", INTENT_TYPE_ERROR);
            sendBroadcast(localIntent);
        }

        stopSelf();
    }
}
