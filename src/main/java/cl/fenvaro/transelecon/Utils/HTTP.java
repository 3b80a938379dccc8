/*
 * Sends a form-encoded POST and returns the reply body as text; connection problems and error
 * statuses alike reach the caller as IOException.
 */
package cl.fenvaro.transelecon.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Envia un POST con los parametros codificados como formulario (UTF-8) y devuelve el cuerpo de la
 * respuesta. Un valor null se envia vacio.
 */
public class HTTP {

    public static String post(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // Pairs follow the map's iteration order, which a HashMap does not fix.
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
            if (e.getValue() != null) body.append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        // The length comes from the UTF-8 bytes, not the characters, because fixed-length
        // streaming needs the exact byte count.
        byte[] datos = body.toString().getBytes("UTF-8");

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Timeouts of 15 s to connect and 30 s per read surface as SocketTimeoutException,
            // which is an IOException.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            con.setFixedLengthStreamingMode(datos.length);
            OutputStream out = con.getOutputStream();
            out.write(datos);
            out.close();

            // getResponseCode waits for the reply. Any status of 400 or above is thrown as an
            // IOException carrying the code, so callers handle it like a network failure.
            if (con.getResponseCode() >= 400) {
                throw new IOException("HTTP " + con.getResponseCode());
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                respuesta.write(buffer, 0, n);
            }
            in.close();
            return respuesta.toString("UTF-8");
        } finally {
            // Runs on every path, whether the method returns or throws.
            con.disconnect();
        }
    }
}
