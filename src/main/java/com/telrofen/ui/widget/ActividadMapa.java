/*
 * Shows an address on a map. The address text and an element id come from intent extras. onStart
 * places a marker at the element's stored coordinates or, failing that, geocodes the address on a
 * background task, saves the result on the element and then places the marker. Separately, on API
 * 23 and above it asks for fine location and, once that is granted, enables the map's my-location
 * layer; onResume repeats that step. Any configuration change closes the activity.
 */
package com.telrofen.ui.widget;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.nativo.R;
import com.telrofen.utils.TaskConActividad;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class ActividadMapa extends Activity {

    /**
     * DIRECCION carries the address string shown as subtitle and marker title; ELEMENTO carries
     * the element id as a long.
     */
    public static final String DIRECCION = "DIRECCION";

    public static final String EFECTO = "EFECTO";

    public static final String ELEMENTO = "ELEMENTO";

    /**
     * Request code 2048 (1 << 11), matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1 << 11;


    private String direccion;
    private Elemento elemento;
    private MapFragment mapa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);
        // Holo theme below Lollipop, Material from Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Holo);
        }else {
            setTheme(android.R.style.Theme_Material);
        }

        setContentView(R.layout.layout_mapa);

        // getExtras() is used without a null check, so the activity must be started with extras.
        direccion = getIntent().getExtras().getString(DIRECCION);
        String encontrada = getResources().getString(R.string.direccion_obtenida);

        if (getActionBar() != null) {
            getActionBar().setTitle(encontrada);
            getActionBar().setSubtitle(direccion);
        }

        // If the query fails, elemento stays null; obtenerDireccion then always geocodes, and
        // nothing is saved.
        try {
            elemento = DatabaseHelper.get(Elemento.class).queryForId(getIntent().getExtras().getLong(ELEMENTO));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Map fragment from the layout; every map access goes through getMapAsync.
        mapa = (MapFragment) getFragmentManager().findFragmentById(R.id.mapa);

        // The permission prompt runs only on API 23 and above, where runtime permissions exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permisoUbicacion();

    }

    @Override
    protected void onStart() {
        super.onStart();
        obtenerDireccion();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        obtenerUbicacion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Obtener la coordenada a partir de la direccion que es un string
     */
    private void obtenerDireccion() {

        // Stored coordinates are reused unless either one is exactly 0, which counts as not yet
        // geocoded; latitud 0 with longitud 10 is geocoded again.
        if (elemento != null && elemento.latitud != 0 && elemento.longitud != 0) {

            colocarCoordenadas(elemento.latitud, elemento.longitud);
            return;
        }

        // Without a Geocoder backend no marker is placed.
        if (Geocoder.isPresent()) {
            new ObtenerDireccionTask(this, elemento).execute(direccion);
        }

    }

    private void colocarCoordenadas(final double latitud, final double longitud) {
        // The marker is titled with the address, and the camera animates to it at zoom level 15.
        mapa.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap == null)
                    return;

                LatLng coordenada = new LatLng(latitud, longitud);
                googleMap.addMarker(new MarkerOptions().position(coordenada).title(direccion));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordenada, 15));
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change finishes the activity instead of redrawing it.
        finish();
    }

    /**
     * Reads the activity through this.actividad.get() and gives up with null when that returns
     * null.
     */
    private static class ObtenerDireccionTask extends TaskConActividad<ActividadMapa, String, Void, LatLng> {

        private final Elemento elemento;

        ObtenerDireccionTask(ActividadMapa actividad, Elemento elemento) {
            super(actividad);
            this.elemento = elemento;
        }

        @Override
        protected LatLng doInBackground(String... direcciones) {

            ActividadMapa actividad = this.actividad.get();

            if (actividad == null)
                return null;

            if (direcciones == null)
                return null;

            // Only the first argument is geocoded, asking for at most one match.
            String nombre = direcciones[0];

            if (nombre == null)
                return null;

            Geocoder geocoder = new Geocoder(actividad);

            try {
                List<Address> addresses = geocoder.getFromLocationName(nombre, 1);
                if (addresses.isEmpty())
                    return null;
                Address address = addresses.get(0);

                double latitud = address.getLatitude();
                double longitud = address.getLongitude();

                // Found coordinates are written back to the element so the next opening skips
                // geocoding; a failed update is only logged.
                if (elemento != null) {
                    elemento.latitud = latitud;
                    elemento.longitud = longitud;
                    try {
                        elemento.update();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                return new LatLng(latitud, longitud);

            } catch (IOException e) {
                Configuracion.e(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(LatLng result) {

            // Null means the activity was gone, no address matched, or the geocoder threw
            // an I/O error; it is only logged.
            if (result == null) {
                Configuracion.v("No se obtiene coordenadas");
            } else {
                ActividadMapa actividad = this.actividad.get();

                if (actividad == null)
                    return;

                actividad.colocarCoordenadas(result.latitude, result.longitude);
            }
        }
    }

    /**
     * result starts at 0, the value of PERMISSION_GRANTED, so below API 23 it counts as granted
     * and goes straight to obtenerUbicacion.
     */
    private void permisoUbicacion()
    {

        int result = 0;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};

        if ( result != PackageManager.PERMISSION_GRANTED ) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                requestPermissions(permissions, REQUEST_LOCATION);
            }
        } else {
            obtenerUbicacion();
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Location is enabled only when the first requested permission was granted.
        if ( requestCode == REQUEST_LOCATION ) {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                obtenerUbicacion();
            }
        }
    }

    /**
     * Turns on the my-location layer only on API 23 and above, and only when both fine and coarse
     * location are granted; below API 23 it does nothing.
     */
    private void obtenerUbicacion() {

        mapa.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap == null)
                    return;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    googleMap.setMyLocationEnabled(true);
                }
            }
        });

    }

}
