package cl.fenvaro.transelecon.Fragments;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import cl.fenvaro.transelecon.Listas.ListaRecorridos;
import cl.fenvaro.transelecon.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import java.util.ArrayList;

public class MapaRecorrido extends Fragment implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener {

    public class Get_Maquinas_HTTP extends Thread{

        private  BitmapDescriptor get_icono(String id){

            int tamano = getResources().getDimensionPixelSize(R.dimen.map_markerMaq_size);

            // The cache key ignores Esc_zoom_icono, so a cached icon keeps the size it had when
            // first drawn.
            if ( Iconos_Id.contains(id)==false ) {
                int iconWidth = (int) Math.round(tamano * 3 * Esc_zoom_icono);
                int iconHeight = (int) Math.round(tamano * 5 * Esc_zoom_icono);

                Point point1;
                Point point2;
                Point point3;
                Point point4;
                Point point5;
                Point point6;
                Point point7;
                Point point8;
                Point point9;
                Point point10;
                Path path;
                Bitmap canvasBitmap;
                Canvas canvas;

                canvasBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(canvasBitmap);

                // All these divisions are integer divisions, so Math.round has nothing left to
                // round. With tamano 20 and scale 1 the icon is 60x100: point2 (60,60), point4
                // (45,80), point5 (15,80), point8 (30,40), point9 (45,60), point10 (15,60).
                point1 = new Point(Math.round(iconWidth / 2), 0);
                point2 = new Point(iconWidth, Math.round(iconHeight / 5) * 3);
                point3 = new Point(iconWidth, iconHeight);
                point4 = new Point(Math.round((iconWidth / 4) * 3), Math.round(iconHeight / 5) * 4);
                point5 = new Point(Math.round((iconWidth / 4) * 1), Math.round(iconHeight / 5) * 4);
                point6 = new Point(0, iconHeight);
                point7 = new Point(0, Math.round(iconHeight / 5) * 3);
                point8 = new Point(Math.round(iconWidth / 2), Math.round(iconHeight / 5) * 2);

                point9 = new Point(Math.round((iconWidth / 4) * 3), Math.round(iconHeight / 5) * 3);
                point10 = new Point(Math.round((iconWidth / 4) * 1), Math.round(iconHeight / 5) * 3);

                Paint p = new Paint();

                // Upper part in the route colour; the next triangle covers its middle in the line
                // colour, and the black base is drawn after both.
                path = new Path();
                path.moveTo(point1.x, point1.y);
                path.lineTo(point2.x, point2.y);
                path.lineTo(point10.x, point10.y);
                path.lineTo(point8.x, point8.y);
                path.lineTo(point9.x, point9.y);
                path.lineTo(point7.x, point7.y);
                path.lineTo(point1.x, point1.y);
                path.close();
                p.setColor(Color.parseColor("#000000"));

                // With a null route the fill stays black.
                if ( Recorridos_array.get( Recorridos_Id.indexOf(id) ) !=null ) {
                    p.setColor(Color.parseColor(Recorridos_array.get( Recorridos_Id.indexOf(id) ).get_colorRecorrido()));
                }

                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);

                path = new Path();
                path.moveTo(point8.x, point8.y);
                path.lineTo(point10.x, point10.y);
                path.lineTo(point9.x, point9.y);
                path.lineTo(point8.x, point8.y);
                path.close();
                p.setColor(Color.parseColor("#000000"));

                if ( Recorridos_array.get( Recorridos_Id.indexOf(id) ) !=null ) {
                    p.setColor(Color.parseColor(Recorridos_array.get( Recorridos_Id.indexOf(id) ).get_colorLinea()));
                }

                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);

                path = new Path();
                path.moveTo(point7.x, point7.y);
                path.lineTo(point2.x, point2.y);
                path.lineTo(point3.x, point3.y);
                path.lineTo(point4.x, point4.y);
                path.lineTo(point5.x, point5.y);
                path.lineTo(point6.x, point6.y);
                path.lineTo(point7.x, point7.y);
                path.close();

                p.setColor(Color.BLACK);
                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);

                // Outline of the whole shape, stroked after the fills so it stays on top.
                path = new Path();
                path.moveTo(point1.x, point1.y);
                path.lineTo(point2.x, point2.y);
                path.lineTo(point3.x, point3.y);
                path.lineTo(point4.x, point4.y);
                path.lineTo(point5.x, point5.y);
                path.lineTo(point6.x, point6.y);
                path.lineTo(point7.x, point7.y);
                path.lineTo(point1.x, point1.y);
                path.close();

                p.setStrokeWidth(2);
                p.setColor(Color.BLACK);
                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);

                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.WHITE);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(Math.round((tamano * 1) * Esc_zoom_icono));

                // The name is drawn last so it sits over the black base; names longer than five
                // characters are cut to five.
                String txt = "";
                if ( Recorridos_array.get( Recorridos_Id.indexOf(id) ) !=null ) {
                    txt = Recorridos_array.get(Recorridos_Id.indexOf(id)).get_nombreRecorrido();
                    if (txt.length() > 5) {
                        txt = txt.substring(0, 5);
                    }
                }

                canvas.drawText(txt, Math.round(iconWidth / 2), Math.round((iconHeight / 5) * 4), p);

                Iconos.add(BitmapDescriptorFactory.fromBitmap(canvasBitmap));
                Iconos_Id.add(id);
            }
            return Iconos.get(Iconos_Id.indexOf(id));
        }

        private  BitmapDescriptor get_icono2(String id, float orientacion, String discapacidad) {

            int tamano = getResources().getDimensionPixelSize(R.dimen.map_markerMaq_size);

            // The orientation goes into the key as a float, so each distinct angle builds and
            // keeps its own bitmap, as in "12_90.0_2".
            if (Iconos_Id.contains(id + "_" + orientacion + "_" + discapacidad) == false) {

                float ratio = 1;
                int ancho = Math.round(tamano * ratio);
                int alto = Math.round(tamano * ratio);

                Bitmap icon_micro = decodeSampledBitmapFromResource(getResources(), R.drawable.icon_micro, ancho, alto);
                Bitmap icon_disc = decodeSampledBitmapFromResource(getResources(), R.drawable.disca2, ancho, alto);

                Point p1, p2, p3, p4;
                Path path;
                Bitmap canvasBitmap;
                Bitmap canvasBitmap2;
                Canvas canvas;

                // The canvas is twice the bus icon's size, leaving room for the direction arrow
                // that turns about the centre.
                canvasBitmap = Bitmap.createBitmap(icon_micro.getWidth() * 2, icon_micro.getHeight() * 2, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(canvasBitmap);

                Paint p = new Paint();

                // Width and height are divided by 6 as integers before the fractional factor. On a
                // 40x40 canvas the step is 6, so 2.1 gives 13 and 3.9 gives 23.
                p1 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 2.1), (int) Math.round((canvasBitmap.getHeight() / 6) * 1.5));
                p2 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 3.9), (int) Math.round((canvasBitmap.getHeight() / 6) * 1.5));
                p3 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 3.9), Math.round((canvasBitmap.getHeight() / 6) * 2));
                p4 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 2.1), Math.round((canvasBitmap.getHeight() / 6) * 2));
                path = new Path();
                path.moveTo(p1.x, p1.y);
                path.lineTo(p2.x, p2.y);
                path.lineTo(p3.x, p3.y);
                path.lineTo(p4.x, p4.y);
                path.lineTo(p1.x, p1.y);
                path.close();
                // With a null route this bar keeps Paint's default black, and the next bar keeps
                // whatever colour was set before it.
                if (Recorridos_array.get(Recorridos_Id.indexOf(id)) != null) {
                    p.setColor(Color.parseColor(Recorridos_array.get(Recorridos_Id.indexOf(id)).get_colorLinea()));
                }
                p.setStyle(Paint.Style.FILL);

                canvas.drawPath(path, p);

                p1 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 2.1), Math.round((canvasBitmap.getHeight() / 6) * 2));
                p2 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 3.9), Math.round((canvasBitmap.getHeight() / 6) * 2));
                p3 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 3.9), (int) Math.round((canvasBitmap.getHeight() / 6) * 3.5));
                p4 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 2.1), (int) Math.round((canvasBitmap.getHeight() / 6) * 3.5));
                path = new Path();
                path.moveTo(p1.x, p1.y);
                path.lineTo(p2.x, p2.y);
                path.lineTo(p3.x, p3.y);
                path.lineTo(p4.x, p4.y);
                path.lineTo(p1.x, p1.y);
                path.close();
                if (Recorridos_array.get(Recorridos_Id.indexOf(id)) != null) {
                    p.setColor(Color.parseColor(Recorridos_array.get(Recorridos_Id.indexOf(id)).get_colorRecorrido()));
                }
                p.setStyle(Paint.Style.FILL);

                canvas.drawPath(path, p);

                // The bus icon sits 1.5 steps from the top left, over the colour bars; on a 40x40
                // canvas that is (9,9).
                canvas.drawBitmap(icon_micro, (int) ((canvasBitmap.getWidth() / 6) * 1.5), (int) ((canvasBitmap.getHeight() / 6) * 1.5), null);

                // Only the value "2" adds the disability badge, to the right of the bus icon.
                if (discapacidad.equals("2")) {
                    canvas.drawBitmap(icon_disc, (canvasBitmap.getWidth() / 6) * 4, (int) ((canvasBitmap.getHeight() / 6) * 1.5), null);
                }

                // On a 40x40 canvas the arrow runs from (20,0) to (21,6) and (15,6), and turns by
                // orientacion degrees around the centre (20,20).
                p1 = new Point(Math.round(canvasBitmap.getWidth() / 2), 0);
                p2 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 3.5), Math.round(canvasBitmap.getHeight() / 6));
                p3 = new Point((int) Math.round((canvasBitmap.getWidth() / 6) * 2.5), Math.round(canvasBitmap.getHeight() / 6));
                Point p5 = new Point(Math.round(canvasBitmap.getWidth() / 2), Math.round(canvasBitmap.getHeight() / 2));
                path = new Path();
                path.moveTo(p1.x, p1.y);
                path.lineTo(p2.x, p2.y);
                path.lineTo(p3.x, p3.y);
                path.lineTo(p1.x, p1.y);
                path.close();
                if (Recorridos_array.get(Recorridos_Id.indexOf(id)) != null) {
                    p.setColor(Color.parseColor(Recorridos_array.get(Recorridos_Id.indexOf(id)).get_colorRecorrido()));
                }
                p.setStyle(Paint.Style.FILL);
                p.setAntiAlias(true);
                canvas.save();
                canvas.rotate(orientacion, p5.x, p5.y);
                canvas.drawPath(path, p);
                // The same path is stroked in white after the fill so the arrow keeps an edge
                // against the route colour.
                p.setStrokeWidth(2);
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);

                // Scaled last, so the geometry above is always worked out at scale 1; filter false
                // skips bilinear smoothing.
                canvasBitmap2 = Bitmap.createScaledBitmap(canvasBitmap, (int) Math.round(canvasBitmap.getWidth() * Esc_zoom_icono), (int) Math.round(canvasBitmap.getHeight() * Esc_zoom_icono), false);
                Iconos.add(BitmapDescriptorFactory.fromBitmap(canvasBitmap2));
                Iconos_Id.add(id + "_" + orientacion + "_" + discapacidad);
            }

            try {

                return Iconos.get(Iconos_Id.indexOf(id+"_"+orientacion+"_"+discapacidad));

            } catch (Exception error) {
                error.printStackTrace();
            }

            return null;
        }

        /** Funciones para la conversion de iconos */
        public  Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size into outWidth and outHeight, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Must be reset, or the second decode would also return no bitmap.
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, resId, options);
        }
        /**
         * A 400x400 source asked for 100x100 has halves of 200; the loop goes 1, 2, 4 and stops
         * because 200/4 is below 100, so it returns 4 and decodes to 100x100. The result never
         * drops below the request in either dimension, and sources already within it keep 1.
         */
        public  int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            return inSampleSize;
        }
    }


    /**
     * Parallel to Recorridos_Id; the icon methods find a route by the index of its id there, so an
     * id missing from Recorridos_Id makes get(-1) throw.
     */
    private ArrayList<ListaRecorridos> Recorridos_array = new ArrayList<ListaRecorridos>();
    private ArrayList<String> Recorridos_Id = new ArrayList<String>();
    private double Esc_zoom_icono = 1;


    /**
     * Parallel to Iconos: the descriptor at index i was built for the key at index i, so both
     * lists must always grow together and never be reordered. get_icono and get_icono2 share this
     * cache, one keyed by id alone, the other by id, orientation and discapacidad.
     */
    private ArrayList<String> Iconos_Id = new ArrayList<String>();
    private ArrayList<BitmapDescriptor> Iconos = new ArrayList<BitmapDescriptor>();


}
