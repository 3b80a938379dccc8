/*
 * Stores the current FCM registration token under FCM_ID in the app's private preferences whenever
 * the token is refreshed, and writes an empty string instead if a resource lookup throws.
 * BroadSend is a separate static helper that sends a broadcast carrying a type and a text.
 */
package cl.fenvaro.transelecon.Fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import cl.fenvaro.transelecon.R;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        // The preference file name is the string resource's value. Readers must build the name
        // the same way, as Recorridos does, to find FCM_ID.
        SharedPreferences sPrefer = getSharedPreferences(getString(R.string.SharedPreferences), MODE_PRIVATE);
        SharedPreferences.Editor e = sPrefer.edit();

        try {
            FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
            String senderId = getResources().getString(R.string.gcm_defaultSenderId);
            // getToken reads the token held by the FirebaseInstanceId singleton; it needs no
            // network call here.
            String fcm_id = firebaseInstanceId.getToken();

            Log.d(TAG, "FCM Registration Token actualizado");
            e.putString("FCM_ID", fcm_id);
            // commit writes to disk synchronously, so FCM_ID is stored before onTokenRefresh
            // returns.
            e.commit();
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
            Log.d(TAG, "FCM Registration Token: NO1");
            // Readers of FCM_ID always find a string key, empty on this failure path.
            e.putString("FCM_ID", "");
            e.commit();
        }
    }

    /**
     * The action string picks the receivers, which read the TIPO and MSN extras.
     */
    static void BroadSend(Context ctx, String accion, String msn, String tipo) {
        Intent broadcast = new Intent(accion);
        broadcast.putExtra("TIPO", tipo);  //MSN  BEEP
        broadcast.putExtra("MSN", msn);   //texto del mensaje
        ctx.sendBroadcast(broadcast);
    }
}
