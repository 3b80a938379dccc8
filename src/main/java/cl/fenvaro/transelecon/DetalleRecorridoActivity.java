/*
 * Shows one route on a map, using only data carried in the starting Intent. The action bar takes
 * the route and line names, and once the map is ready the ArrayList of LatLng points is drawn as a
 * polyline. MapView needs the activity's lifecycle calls forwarded to it, which the overrides
 * below do.
 */
package cl.fenvaro.transelecon;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Muestra un recorrido: nombre_rec y nombre_linea como titulo y subtitulo, y sus puntos como una
 * polilinea del color color_rec.
 */
public class DetalleRecorridoActivity extends AppCompatActivity implements OnMapReadyCallback {

    private MapView DRMapaMapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_recorrido);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("nombre_rec"));
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("nombre_linea"));

        DRMapaMapView = (MapView) findViewById(R.id.DRMapaMapView);
        // The MapView must receive onCreate with the saved state before getMapAsync is called;
        // onMapReady is then delivered on the main thread.
        DRMapaMapView.onCreate(savedInstanceState);
        DRMapaMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        ArrayList<LatLng> puntos = getIntent().getParcelableArrayListExtra("puntos");
        // With no points, nothing is drawn and the camera keeps its default position.
        if (puntos == null || puntos.size() == 0) return;
        // color_rec must be a string Color.parseColor accepts, such as "#RRGGBB"; any other string
        // makes it throw IllegalArgumentException.
        googleMap.addPolyline(new PolylineOptions()
                .addAll(puntos)
                .color(Color.parseColor(getIntent().getStringExtra("color_rec")))
                .width(getResources().getDimensionPixelSize(R.dimen.map_polyline_size)));
        // The camera centres on the first point at zoom 14, not on the whole route.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(puntos.get(0))
                .zoom(14)
                .build()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DRMapaMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DRMapaMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DRMapaMapView.onDestroy();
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
