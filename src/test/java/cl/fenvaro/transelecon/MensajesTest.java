/*
 * Tests the push-message path under Robolectric. A push is fed as an Intent to the messaging
 * service, and the notification it posts is checked. The test then follows that notification's
 * content intent through MainActivity into MensajeActivity, checking at each step both the local
 * mensajes table and the server's "entregas" record (RECIBIDO, LEIDO, ELIMINADO). Each test starts
 * from a server reset by the @Before method. The message test calls sesion() first, so login and
 * ID_EMPRESA are in place. The other tests cover malformed and update pushes, the token refresh
 * that writes FCM_ID, and NotiMsnActivity showing its extras.
 */
package cl.fenvaro.transelecon;

import static cl.fenvaro.transelecon.Prueba.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Bd.deleteMensajesToBd;
import cl.fenvaro.transelecon.Fcm.MyFirebaseInstanceIDService;
import cl.fenvaro.transelecon.Fcm.MyFirebaseMessagingService;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MensajesTest {

    @Before
    public void servidor() throws Exception {
        // Runs before every test so the server's deliveries and data start the same in each test,
        // whatever the previous test did.
        reiniciarServidor();
    }

    private static NotificationManager notificaciones() {
        // The cast gives the concrete manager, whose Robolectric shadow records every notification
        // posted or cancelled.
        return (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as Google's servers deliver it: the data pairs in an Intent to the service. */
    private static void push(String data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("data", data);
        // startCommand runs the service on the test thread, so the notification already exists
        // when push returns, which the test relies on when it reads notification 3 right after
        // pushing.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * DATA is stored as a string inside the inner object, and that object is itself serialized
     * into "payload", so it is JSON nested twice. For example, payload("UPDATE", null) yields a
     * payload of {"TIPO":"UPDATE"} with no DATA key.
     */
    private static String payload(String tipo, String datos) throws Exception {
        JSONObject payload = new JSONObject().put("TIPO", tipo);
        if (datos != null) payload.put("DATA", datos);
        return new JSONObject().put("payload", payload.toString()).put("message", "Hoy tiene compromisos pendientes.").put("title", "Recordatorio").toString();
    }

    /**
     * Linear scan of the server's deliveries by CID_MD, returning null when none matches.
     */
    private static JSONObject entrega(String cidMd) throws Exception {
        JSONArray entregas = estado().getJSONArray("entregas");
        for (int i = 0; i < entregas.length(); i++) {
            if (entregas.getJSONObject(i).getString("CID_MD").equals(cidMd)) return entregas.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void pushAbreLeeYEliminaUnMensaje() throws Exception {
        sesion();
        push(payload("MENSAJE", new JSONObject().put("IDM", "3").toString()));
        // The notification is looked up by id 3, the same number sent as IDM.
        Notification n = shadowOf(notificaciones()).getNotification(3);
        assertEquals("Recordatorio", n.extras.getString(Notification.EXTRA_TITLE));
        // After the push the store ends up with three messages; the ids left after the delete
        // below show they are 1, 2 and 3.
        esperar(() -> filas("select * from mensajes").size() == 3, 20);
        esperar(() -> {
            try {
                return entrega("3").getBoolean("RECIBIDO");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 20);
        assertEquals("3", prefs().getString("VSMEN", ""));

        // tocar la notificacion abre MainActivity, que abre el mensaje
        Intent desdeNotificacion = shadowOf(n.contentIntent).getSavedIntent();
        // Robolectric only records activities an activity starts, so MensajeActivity is built by
        // hand from the intent MainActivity asked for.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, desdeNotificacion).setup().get();
        Intent abrir = shadowOf(main).getNextStartedActivity();
        assertEquals(MensajeActivity.class.getName(), abrir.getComponent().getClassName());
        MensajeActivity mensaje = Robolectric.buildActivity(MensajeActivity.class, abrir).setup().get();
        assertEquals("Recordatorio", mensaje.getSupportActionBar().getTitle());
        assertTrue(textos(mensaje).containsAll(Arrays.asList("Compromisos", "Hoy tiene compromisos pendientes.")));
        assertTrue(textos(mensaje).stream().anyMatch(t -> t.endsWith("07:45:00")));
        // Opening the message cancels its notification.
        assertNull(shadowOf(notificaciones()).getNotification(3));
        // LEIDO_M is stored as the text "true".
        esperar(() -> filas("select LEIDO_M from mensajes where CID_MD=3").get(0).equals("true"), 20);
        assertTrue(entrega("3").getBoolean("LEIDO"));

        // eliminar: "No" lo deja, "Si" lo borra en ambos lados y cierra
        mensaje.onOptionsItemSelected(new RoboMenuItem(R.id.action_toolbar_mm_eliminar));
        AlertDialog confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
        confirmar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After "No", a second of looper time gives any delayed work the chance to close the
        // screen or delete the row before the checks.
        correr(1000);
        assertFalse(mensaje.isFinishing());
        assertEquals(3, filas("select * from mensajes").size());
        mensaje.onOptionsItemSelected(new RoboMenuItem(R.id.action_toolbar_mm_eliminar));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(mensaje::isFinishing, 20);
        // Only message 3 went, and the server marked it deleted.
        assertEquals(Arrays.asList("1", "2"), filas("select CID_M from mensajes order by CID_M"));
        assertTrue(entrega("3").getBoolean("ELIMINADO"));

        // varios a la vez: se borran todos los de la lista
        new deleteMensajesToBd(ctx(), MainActivity.serverUrl, new Bd(ctx()), "1,2", () -> { }).execute();
        esperar(() -> filas("select * from mensajes").isEmpty(), 20);
        assertTrue(entrega("2").getBoolean("ELIMINADO"));
    }

    @Test
    public void pushDeActualizacionYPushMalformado() throws Exception {
        push(payload("MENSAJE", "no es json"));
        push("{}");
        // Lets any work started by the two bad pushes finish, so an empty notification list means
        // neither posted anything.
        correr(500);
        assertTrue(shadowOf(notificaciones()).getAllNotifications().isEmpty());

        push(payload("UPDATE", null));
        // An UPDATE push posts under id 0 even without DATA.
        Notification n = shadowOf(notificaciones()).getNotification(0);
        assertNotNull(n);
        assertEquals("Actualización pendiente", n.extras.getString(Notification.EXTRA_TITLE));
        // Exactly one notification in total, so the bad pushes still posted nothing.
        assertEquals(1, shadowOf(notificaciones()).getAllNotifications().size());
    }

    @Test
    public void refrescoDelTokenLoGuarda() {
        Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(MyFirebaseInstanceIDService.class, intent).create().startCommand(0, 1);
        String token = prefs().getString("FCM_ID", "");
        // The stored FCM_ID equals the token Firebase reports, which in this test environment is
        // 32 characters long.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertEquals(32, token.length());
    }

    @Test
    public void notiMsnMuestraTituloYMensaje() {
        // NotiMsnActivity takes its title and text from the TITULO and MENSAJE extras.
        Intent intent = new Intent(ctx(), NotiMsnActivity.class).putExtra("TITULO", "Aviso").putExtra("MENSAJE", "Corte programado");
        NotiMsnActivity aviso = Robolectric.buildActivity(NotiMsnActivity.class, intent).setup().get();
        assertTrue(textos(aviso).containsAll(Arrays.asList("Aviso", "Corte programado")));
    }
}
