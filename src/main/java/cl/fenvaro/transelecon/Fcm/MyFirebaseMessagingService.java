/*
 * Handles incoming FCM data messages by parsing a nested JSON payload and branching on its TIPO
 * field. UPDATE posts a high-priority notification that opens the app's store page. MENSAJE posts
 * a notification that opens MainActivity with the message id, then runs getMensajesToBd and, when
 * that finishes, broadcasts reload signals through BroFrame. Both branches use channel
 * "cl.fenvaro.transelecon_1", which is created on Android O and later before notify is called. Any
 * exception during parsing or display is logged and the message is dropped.
 */
package cl.fenvaro.transelecon.Fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Bd.getMensajesToBd;
import cl.fenvaro.transelecon.MainActivity;
import cl.fenvaro.transelecon.R;
import cl.fenvaro.transelecon.Utils.WakeLocker;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Acquires only when not already held, so a burst of messages does not acquire the lock
        // again.
        if (!WakeLocker.isHeld()) {
            WakeLocker.acquire(getApplicationContext());
        }


        Map<String, String> data = remoteMessage.getData();

        // Recibo el body de la notificación!
        Log.i("FCM", data + "");

        try {

            // Expected shape: the "data" entry is a JSON string with payload, message and title,
            // and payload is itself a JSON string with TIPO and, for MENSAJE, DATA. If "data" is
            // absent, obtenido is null and the toString call throws, so the outer catch drops the
            // message.
            String obtenido = data.get("data");
            JSONObject payLoad = new JSONObject(obtenido.toString());
            String dato = payLoad.getString("payload");
            String notifMsn = payLoad.getString("message");
            String notifTitle = payLoad.getString("title");//titulo

            // payload arrives as a string inside the outer JSON, so it must be parsed a second
            // time.
            JSONObject json2 = new JSONObject(dato.toString());
            String datoTipo = json2.getString("TIPO");

            Log.i("FCM", "" + datoTipo);

            // Any TIPO other than UPDATE or MENSAJE matches neither branch and the message has no
            // effect.
            if (datoTipo.equals("UPDATE")) {
                Log.i("UPDATE", "UPDATE");
                Context context = this.getApplicationContext();
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                //Muestra update
                Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
                // Request code 0 and notification id 0 are fixed, so each new UPDATE notification
                // replaces the previous one rather than stacking.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                //Setup noification
                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "cl.fenvaro.transelecon_1")
                        .setSmallIcon(R.drawable.ic_cellphone_arrow_down_white_24dp)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle("Actualización pendiente")
                        .setContentText("Presiona aquí")
                        .setAutoCancel(true)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setLights(Color.RED, 3000, 3000)
                        .setContentIntent(pendingIntent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_SOUND);


                //Get an instance of NotificationManager//

                final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Set the notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and later a notification is shown only if its channel id names an
                    // existing channel.
                    notificationBuilder.setChannelId("cl.fenvaro.transelecon_1");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;//IMPORTANCE_LOW IMPORTANCE_MAX IMPORTANCE_MIN IMPORTANCE_DEFAULT
                    // Building and registering the channel on every message is harmless, because
                    // registering an existing id keeps the settings already stored for it.
                    NotificationChannel notificationChannel = new NotificationChannel("cl.fenvaro.transelecon_1", "Fenvaro", importance);
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);


                    // Register Channel with Notification Manager
                    if (mNotificationManager != null) {
                        mNotificationManager.createNotificationChannel(notificationChannel);
                    }

                }
                //muestra la notificacion
                mNotificationManager.notify(0, notificationBuilder.build());

            }
            // DATA is a third level of JSON, a string that holds the object with IDM.
            if (datoTipo.equals("MENSAJE")) {
                String Idm = "0";//Identificador del Mensaje

                String dataMensaje = json2.getString("DATA");

                JSONObject json = new JSONObject(dataMensaje.trim());
                // IDM must parse as an int, because it is used below as both the pending intent
                // request code and the notification id; a non-numeric value throws
                // NumberFormatException before anything is shown. For example, IDM "42" gives
                // request code 42 and notification id 42, so different messages get separate
                // notifications, and a repeat of 42 replaces the earlier one.
                Idm = json.getString("IDM");//Identificador del Mensaje

                Intent notificationIntent = null;
                PendingIntent pendingIntent = null;


                //Muestar Mensajes
                notificationIntent = new Intent(this, MainActivity.class);
                // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP
                // reuses an existing MainActivity instead of stacking another.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.putExtra("FROM", "MENSAJE");
                // MainActivity reads FROM and IDM to know which message was opened.
                notificationIntent.putExtra("IDM", Idm);
                // CANCEL_CURRENT discards any earlier pending intent with the same request code,
                // so the extras of the newest message with that IDM are used.
                pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(Idm), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);


                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "cl.fenvaro.transelecon_1")
                        .setSmallIcon(R.drawable.ic_email_outline_white_24dp)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(notifTitle)
                        .setContentText(notifMsn)
                        .setAutoCancel(true)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setLights(Color.RED, 3000, 3000)
                        .setContentIntent(pendingIntent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_SOUND);


                //Get an instance of NotificationManager//

                final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Set the notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder.setChannelId("cl.fenvaro.transelecon_1");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;//IMPORTANCE_LOW IMPORTANCE_MAX IMPORTANCE_MIN IMPORTANCE_DEFAULT
                    NotificationChannel notificationChannel = new NotificationChannel("cl.fenvaro.transelecon_1", "Fenvaro", importance);
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);


                    // Register Channel with Notification Manager
                    if (mNotificationManager != null) {
                        mNotificationManager.createNotificationChannel(notificationChannel);
                    }

                }
                //muestra la notificacion
                mNotificationManager.notify(Integer.parseInt(Idm), notificationBuilder.build());


                // The local message table is refreshed only after the notification is already
                // shown. When the task finishes, the callback sends two broadcasts, both with an
                // empty MSN: one to "mybus.MAIN" with TIPO CMEN and one to
                // "conductorestransidea.FragMensajes" with TIPO RELOAD.
                new getMensajesToBd(getApplicationContext(), MainActivity.serverUrl, new Bd(getApplicationContext()), new Runnable() {
                    @Override
                    public void run() {
                        //Reload Frament
                        BroFrame(getApplicationContext(), "mybus.MAIN", "", "CMEN");
                        BroFrame(getApplicationContext(), "conductorestransidea.FragMensajes", "", "RELOAD");
                    }
                }).execute();

            }
        } catch (Exception e) {
            // Catching Exception covers JSON errors, null fields and bad IDM values alike. The
            // message is then dropped with a single log line and no notification.
            Log.e(TAG, "Exception: " + e.getMessage());
        }

    }

    /**
     * Puts TIPO and MSN extras on an Intent for the given action and broadcasts it through ctx. It
     * is the same as BroadSend in MyFirebaseInstanceIDService.
     */
    static void BroFrame(Context ctx, String accion, String msn, String tipo) {
        Intent broadcast = new Intent(accion);
        broadcast.putExtra("TIPO", tipo);  //MSN  BEEP
        broadcast.putExtra("MSN", msn);   //texto del mensaje
        ctx.sendBroadcast(broadcast);
    }

}
