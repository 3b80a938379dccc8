/*
 * Displays a notification's title and message, read from the "TITULO" and "MENSAJE" intent extras,
 * in two TextViews; the toolbar up arrow closes the screen.
 */
package cl.fenvaro.transelecon;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class NotiMsnActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti_msn);

        // Mostrar boton atras
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Inicializar Textview
        TextView NotiMsnTituloText = (TextView) findViewById(R.id.NotiMsnTituloText);
        // getExtras() returns null when the intent has no extras, so opening this screen without
        // them throws in the next lines.
        TextView NotiMsnMensajeText = (TextView) findViewById(R.id.NotiMsnMensajeText);

        // Settear los mensjaes de la notificacion
        NotiMsnTituloText.setText(getIntent().getExtras().getString("TITULO"));
        NotiMsnMensajeText.setText(getIntent().getExtras().getString("MENSAJE"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Boton atras de la Toolbar cierra la actividad
        int id = item.getItemId();
        switch (id){
            // The up arrow finishes the activity instead of navigating to a parent screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
