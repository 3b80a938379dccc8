/*
 * Robolectric tests for the Bluetooth sheet opened from the drawer's nav_bt item. They set paired
 * devices, adapter state and Bluetooth support through the shadows, open the sheet, and check its
 * status and list texts and the BT_DMAC and BT_DNOM preferences. Each test starts from a new
 * MainActivity built after the Prueba helpers have run, and correr is called with a number of
 * milliseconds after each step, before anything is checked.
 */
package cl.fenvaro.transelecon;

import static cl.fenvaro.transelecon.Prueba.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import cl.fenvaro.transelecon.Utils.CustomBottomSheetDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private MainActivity main;

    @Before
    public void sesionIniciada() throws Exception {
        reiniciarServidor();
        // The permission is granted before the activity is built, so the sheet's Bluetooth calls
        // are allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        sesion();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        correr(500);
    }

    private static BluetoothDevice dispositivo(String mac, String nombre) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(nombre);
        return d;
    }

    /** Opens the sheet from the drawer and lets its search run. */
    private Dialog abrirHoja() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_bt, 0);
        // The sheet is looked up by the tag BT, the tag MainActivity shows it under.
        correr(3000);
        return ((CustomBottomSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag("BT")).getDialog();
    }

    private static String texto(Dialog hoja, int id) {
        return ((TextView) hoja.findViewById(id)).getText().toString();
    }

    @Test
    public void listaPareadosYGuardaElElegido() {
        Set<BluetoothDevice> pareados = new LinkedHashSet<>();
        pareados.add(dispositivo("00:11:22:33:44:55", "Impresora"));
        pareados.add(dispositivo("AA:BB:CC:DD:EE:FF", "Lector"));
        // Both devices are set before the sheet opens, since the sheet reads them during its
        // search.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(pareados);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        Dialog hoja = abrirHoja();
        // Nothing has been chosen yet in this test, so the selection label shows its placeholder.
        assertEquals("Ningun Dispositivo", texto(hoja, R.id.DispositivosBtSeleccionadoTextView));
        ListView lista = hoja.findViewById(R.id.DispositivosBtListView);
        assertEquals(2, lista.getCount());
        assertTrue(textos(lista).contains("Impresora | 00:11:22:33:44:55"));
        // The test does not rely on list order; i is the position of the Lector entry.
        int i = lista.getItemAtPosition(0).toString().startsWith("Lector") ? 0 : 1;
        shadowOf(lista).performItemClick(i);
        assertEquals("AA:BB:CC:DD:EE:FF", prefs().getString("BT_DMAC", ""));
        assertEquals("Lector | AA:BB:CC:DD:EE:FF", prefs().getString("BT_DNOM", ""));
        assertEquals("Lector | AA:BB:CC:DD:EE:FF", texto(hoja, R.id.DispositivosBtSeleccionadoTextView));

        // A BT_STATUS broadcast on the sheet's ACTION updates the connection label, here to
        // Conectado.
        main.sendBroadcast(new Intent(CustomBottomSheetDialogFragment.ACTION).putExtra("TIPO", "BT_STATUS").putExtra("MSN", "Conectado"));
        correr(200);
        assertEquals("Conectado", texto(hoja, R.id.DispositivosBtConectadoTextView));

        hoja.dismiss();
        correr(500);
        // A newly opened sheet still shows Lector, so the choice outlives the dismissed dialog.
        assertEquals("Lector | AA:BB:CC:DD:EE:FF", texto(abrirHoja(), R.id.DispositivosBtSeleccionadoTextView));
    }

    @Test
    public void sinPareadosApagadoYSinAdaptador() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // cerrada antes de su primera busqueda, esta ya no corre
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_bt, 0);
        correr(300);
        ((CustomBottomSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag("BT")).dismiss();
        correr(1500);

        Dialog hoja = abrirHoja();
        // No bonded devices are set in this test, which produces this status text.
        assertEquals("Sin Dispositivos Pareados", texto(hoja, R.id.DispositivosBtStatusTextView));
        hoja.dismiss();
        correr(500);

        // Turning the adapter off must change the status to the retry message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        hoja = abrirHoja();
        assertEquals("Bt Apagado . Reintenta", texto(hoja, R.id.DispositivosBtStatusTextView));
        hoja.dismiss();
        correr(500);

        // Unsupported Bluetooth is set last because it stays in effect for the rest of the test
        // and would hide the two earlier cases.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("Sin Dispositivos BT Interno", texto(abrirHoja(), R.id.DispositivosBtStatusTextView));
    }
}
