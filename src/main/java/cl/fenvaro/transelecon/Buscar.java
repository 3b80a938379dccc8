/*
 * Lets the user pick an active city by name from the local ciudades table and broadcasts its map
 * position. onCreate loads two parallel lists, names and positions, in name order. The adapter
 * shows and filters the names, and a tap maps the chosen name back to its position before
 * broadcasting and closing the screen.
 */
package cl.fenvaro.transelecon;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import cl.fenvaro.transelecon.Bd.Bd;
import cl.fenvaro.transelecon.Fragments.MapaRecorrido;

import java.util.ArrayList;
import java.util.List;

/**
 * Busca un lugar entre las ciudades guardadas, por nombre mientras se escribe. El elegido se
 * informa al mapa con el broadcast "mybus.FragCOM" (TIPO "Buscar", MSN "lat;lon;nombre", el centro
 * de la caja de la ciudad) y la pantalla se cierra.
 */
public class Buscar extends AppCompatActivity {

    /**
     * Lugares_nombre and Lugares_pos are filled in the same order, so index i in one matches index
     * i in the other.
     */
    private final List<String> Lugares_nombre = new ArrayList<>();
    private final List<String> Lugares_pos = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchable_list_dialog);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Buscar");

        Bd BD = new Bd(this).abrir("Leer");
        Cursor c = BD.Bd_query("SELECT", "SELECT vnombre_ciudad,ilat1_ciudad,ilon1_ciudad,ilat2_ciudad,ilon2_ciudad FROM ciudades where bestado_ciudad='true' order by vnombre_ciudad asc");
        while (c.moveToNext()) {
            Lugares_nombre.add(c.getString(0));
            // Each city becomes "lat;lon": every stored coordinate is divided by -600000 and each
            // pair is averaged. For example, ilat1 19800000 and ilat2 20400000 give (-33 + -34) /
            // 2 = -33.5.
            Lugares_pos.add(((c.getDouble(1) / -600000) + (c.getDouble(3) / -600000)) / 2 + ";" + ((c.getDouble(2) / -600000) + (c.getDouble(4) / -600000)) / 2);
        }
        c.close();
        BD.close();

        final ListView listItems = (ListView) findViewById(R.id.listItems);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Lugares_nombre);
        listItems.setAdapter(listAdapter);
        listItems.setTextFilterEnabled(true);
        listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String nombre = listAdapter.getItem(position);
                // After filtering, position counts within the filtered list, so the name is read
                // from the adapter and looked up with indexOf in the full list; if two cities
                // share a name, the first one's position is sent.
                BroFrame(Buscar.this, MapaRecorrido.ACTION, Lugares_pos.get(Lugares_nombre.indexOf(nombre)) + ";" + nombre, "Buscar");
                finish();
            }
        });

        SearchView search = (SearchView) findViewById(R.id.search);
        search.setIconifiedByDefault(false);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to the SearchView's default handling, since
                // filtering already happens on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A null constraint removes the filter and shows every city again. The
                // ArrayAdapter filter runs asynchronously and matches the start of the name or of
                // any word in it.
                listAdapter.getFilter().filter(TextUtils.isEmpty(newText) ? null : newText);
                return false;
            }
        });
    }

    /**
     * Builds an Intent with the given action and the extras TIPO and MSN, and sends it as an
     * ordinary broadcast to every registered receiver.
     */
    static void BroFrame(Context ctx, String accion, String msn, String tipo) {
        Intent broadcast = new Intent(accion);
        broadcast.putExtra("TIPO", tipo);
        broadcast.putExtra("MSN", msn);
        ctx.sendBroadcast(broadcast);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
