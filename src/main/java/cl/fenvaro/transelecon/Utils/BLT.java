/*
 * Wraps the device's default Bluetooth adapter so the app can reach one paired device over an
 * RFCOMM socket and move bytes over its streams. The calls go in order: isAdapter and
 * isAdapterEnable check the adapter, isPareaded finds the device by MAC and creates mmSocket,
 * Connect opens that socket, CanalEntrada and CanalSalida fetch its streams, and Cerrar closes
 * them all. The fields hold this state between calls, so each step relies on the one before it.
 * Static helpers convert between byte arrays and lowercase hex text.
 */
package cl.fenvaro.transelecon.Utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BLT {
    protected BluetoothAdapter mBluetoothAdapter;

    protected InputStream mmInputStream;
    protected OutputStream mmOutputStream ;
    protected BluetoothSocket mmSocket;
    protected BluetoothDevice mmDevice;

    public BLT() {
        // Null when the device has no Bluetooth hardware; isAdapter reports that case, and the
        // other adapter methods assume it was checked first.
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.i("BT", "Inicio AdapterBt");
    }

    // verifica dispositivos bluetooth intero
    public boolean isAdapter(){
        if (mBluetoothAdapter == null) {
            Log.i("BT", "Sin AdapterBt");
            return false;
        }else{
            return true;
        }
    }

// Activar BT
    public boolean isAdapterEnable(){
        // When the adapter is off, this only requests enabling and returns false at once, because
        // the adapter turns on asynchronously; the caller has to retry later.
        if (!mBluetoothAdapter .isEnabled()) {
            mBluetoothAdapter.enable();
            Log.i("BT", "AdapterBt Enable");
            return false;
        }
        return true;
    }

// Busca Dispositivo Bluetooth Pareado y crea su socket
    public boolean isPareaded(String mac){
        // Reset first so that a failed search never leaves behind a device found by an earlier
        // call.
        mmDevice = null;
        try {
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
            if (devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    if (device.getAddress().equals(mac)) {
                        mmDevice = device;
                        Log.i("BT", "Bluetooth Device Encontrado " + device.getAddress());
                        break;
                    }
                }

                if (mmDevice == null) {
                    Log.e("BT", "No disp Pariados ");
                    return false;
                } else {
                    // The socket uses the first service UUID the device reports; any exception on
                    // the way, including from this lookup, is logged by the catch and yields
                    // false.
                    ParcelUuid mParcelUuid = mmDevice.getUuids()[0];
                    UUID uuid = mParcelUuid.getUuid();
                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                    Log.i("BT", "[uuid]:" + uuid + " Creado =)");
                    return true;
                }
            } else {
                Log.e("BT", "No disp Pariados ");
                return false;
            }

        } catch (Exception e) {
            Log.e("BT", "create() failed: " + e.getMessage());
            return false;
        }
    }

// Devuelve los dispositivos pareados
    Set<BluetoothDevice> getDispoPaired(){
        return mBluetoothAdapter.getBondedDevices();
    }

// Conecta el socket
    public boolean Connect() {
        // Discovery is stopped first because an active scan slows down the socket connection. This
        // needs a socket from a successful isPareaded.
        mBluetoothAdapter.cancelDiscovery();
        try {
            mmSocket.connect();
            Log.i("BT", "connectado :-) ");
            return true;
        } catch (IOException e) {
            Log.e("BT", "connect() failed: " + e.getMessage());
            try {
                // After a failure the socket is closed and the device cleared, so isPareaded must
                // run again before another Connect.
                mmDevice = null;
                mmSocket.close();
            } catch (IOException e2) {
                Log.e("BT", "unable to close() socket during connection failure" + e2.getMessage());
            }
        }

        return false;
    }

// conected
    boolean isConnected(){
        if(mmSocket != null){
            return mmSocket.isConnected();
        }
        return false;
    }


    void sendData() throws IOException {
    }

    public InputStream CanalEntrada(){
        // Stored in the field so that Cerrar can close it; null is returned when the socket cannot
        // supply a stream.
        mmInputStream = null;
       try{
           mmInputStream = mmSocket.getInputStream();
       } catch (IOException e) {
           e.printStackTrace();
           Log.i("BT","Device StreamInput fail "+e);
        }

        if(mmInputStream == null){
            Log.i("BT","Device StreamInput NULL ");
        }

        return mmInputStream;
    }

    OutputStream CanalSalida(){
        mmOutputStream = null;
        try {
            mmOutputStream = mmSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
            return mmOutputStream;
    }

    /**
     * Closes the output stream, the input stream and the socket in that order, skipping any that
     * were never created; Disable also turns the adapter off.
     */
    public void Cerrar(boolean Disable) throws IOException {
        if(this.mmOutputStream != null){
            this.mmOutputStream.close();
        }
        if(this.mmInputStream != null){
            this.mmInputStream.close();
        }
        if(this.mmSocket != null){
            this.mmSocket.close();
        }
        if(this.mBluetoothAdapter != null && Disable){
            this.mBluetoothAdapter.disable();
        }


        Log.i("BT","Bluetooth Closed");
    }

    public static byte[] hexToBytes(String hexString) {
        // Skips the first two characters and ignores the tail: a 9-character string gives (9-3)/2
        // = 3 bytes, read from indexes 2 to 7.
        int len = (hexString.length()-3) / 2;
        byte[] result = new byte[len];
        int ii=2;
        for (int i = 0; i < len; i++) {
            // The first digit gives the high nibble, shifted left by 4, and the second digit is
            // added: "a5" gives 10*16+5 = 165, stored as byte -91.
            result[i] = (byte) ( (Character.digit(hexString.charAt(ii), 16) << 4) + (Character.digit(hexString.charAt(ii+1), 16)));
            ii+=2;
        }
        return result;
    }

    private final static char[] hexArray = "0123456789abcdef".toCharArray();
    public static String bytesToHex(byte[] bytes, int lenght) {
        char[] hexChars = new char[lenght * 2];
        for ( int j = 0; j < lenght; j++ ) {
            // Masking turns a negative byte into the range 0 to 255, so -1 becomes 255 and encodes
            // as "ff"; only the first lenght bytes are encoded.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, bytes.length);
    }
}
