/*
 * Shows an RSS feed for one Efecto, whose database id comes from the fragment arguments, and lets
 * the user switch between RSS sections. On view creation it loads the Efecto, sends an analytics
 * event and builds the section list from whichever source has more entries: the Pagina rows of the
 * effect's document, or Seccion rows of tipo 2 or 3. It then starts a ParserRSS for the effect
 * URL; when items arrive they are appended to rssItems and shown through RSSAdapter, and tapping a
 * row opens its link in FragmentoWeb through ActividadDeFragmento. The sections menu clears the
 * list and starts a new ParserRSS for the chosen section. rssItems is shared by the adapter, the
 * click handler and both loads, so it must be cleared with limpiarVista before each reload.
 */
package com.telrofen.ui.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.stmt.QueryBuilder;
import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserRSS;
import com.telrofen.datos.RSSItem;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Seccion;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.utils.ParseHTML;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragmento para mostrar RSS
 */
public class FragmentoRSS_SP extends Fragment {

    /**
     * Argument key holding the Efecto id as a long; a missing key reads as 0, and then nothing is
     * loaded.
     */
    public static final String EXTRA_EFECTO = "EXTRA_EFECTO";

    private Efecto efecto;

    private View rootView;
    private ProgressDialog progressDialog;

    /**
     * Feed entries currently shown; every adapter built by generarListaDeItems holds this same
     * list rather than a copy.
     */
    private List<RSSItem> rssItems  = new ArrayList<RSSItem>();
    private List<Bitmap> imagenItems  = new ArrayList<Bitmap>();

    private ParserRSS parserRSS;
    private ListView items;
    private ArrayAdapter<String> adapterSecciones;

    /**
     * Kept in the same order as adapterSecciones, so the index the section dialog reports can be
     * used directly on this list.
     */
    private List<SeccionRSS> seccionesRSS = new ArrayList<SeccionRSS>();

    private class SeccionRSS {
        private String nombre;
        private String url;
    }

    public FragmentoRSS_SP() {
        // Without this the fragment never gets onCreateOptionsMenu, and the website and sections
        // actions would not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.rss_menu, menu);
        // Both actions are forced into the action bar instead of the overflow menu.
        menu.findItem(R.id.rss_website).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.rss_secciones).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.rss_website) {
            // Returning false when the website dialog is already open keeps a second copy from
            // being shown.
            if(DialogoWeb.isShowing())
                    return false;
            //Mostrar dialogo
            DialogoWeb.newInstance(Configuracion.urlContactoWebsite())
                    .show(getFragmentManager(), "website");
        }

        if(item.getItemId() == R.id.rss_secciones) {
          mostrarListaSecciones();
        }

        // Both handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Lifts every StrictMode thread check for the calling thread, so any network or disk
        // access made on the main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        rootView = inflater.inflate(R.layout.rss_layout_smartphone, container, false);

        // Ids of 0 or less skip all database work, leaving efecto null, so no feed is loaded
        // below.
        long idEfecto = getArguments().getLong(EXTRA_EFECTO, 0);

        if(idEfecto > 0) {
            try {
                efecto = DatabaseHelper.get(Efecto.class).queryForId(idEfecto);

                enviarAnalytics();

                adapterSecciones = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1);

                QueryBuilder<Pagina, Long> qp = DatabaseHelper.get(Pagina.class).queryBuilder();

                // DISTINCT over only the two selected columns returns one row per section URL and
                // name pair in this document; only those two fields are filled in the returned
                // Pagina objects.
                qp.distinct().where().eq("documento_id",efecto.documento.idDocumento);

                qp.selectColumns("pagSeccionUrl").selectColumns("pagSeccionNombre");

                List<Pagina> paginas  = new ArrayList<Pagina>();
                List<Pagina> tempPagina = qp.query();
                for (Pagina pagina : tempPagina) {
                    // Rows without a URL are dropped before counting, so the size comparison below
                    // counts only usable sections.
                    if(!TextUtils.isEmpty(pagina.pagSeccionUrl))  {
                        paginas.add(pagina);
                    }
                }

                QueryBuilder<Seccion,Long> qs = DatabaseHelper.get(Seccion.class).queryBuilder();

                // Only Seccion rows whose tipo is 2 or 3 are treated as RSS sections.
                qs.where().eq("tipo",2).or().eq("tipo",3);

                List<Seccion> seccionesTabla = new ArrayList<Seccion>();
                List<Seccion> tempSeccionesTabla  = qs.query();
                for (Seccion seccion : tempSeccionesTabla) {
                    if(!TextUtils.isEmpty(seccion.url))  {
                        seccionesTabla.add(seccion);
                    }
                }

                String nombreEfecto = null;

                //Se usan las secciones de la fuente con más entradas (tabla pagina o tabla seccion)
                //y de ella se toma el subtitulo del efecto.
                if(paginas.size() >= seccionesTabla.size()) {
                    for (Pagina pagina : paginas) {
                        // Entries with an empty name are also skipped, so the dialog may list
                        // fewer sections than were counted above.
                        if(TextUtils.isEmpty(pagina.pagSeccionUrl) ||
                                TextUtils.isEmpty(pagina.pagSeccionNombre) )
                            continue;

                        SeccionRSS s = new SeccionRSS();
                        s.nombre = pagina.pagSeccionNombre;
                        s.url = pagina.pagSeccionUrl;
                        // Adding to seccionesRSS and to the adapter in the same step keeps the two
                        // lists aligned by index.
                        seccionesRSS.add(s);

                        adapterSecciones.add(s.nombre);

                        // The loop does not stop at a match, so if several sections share the
                        // effect URL the last one names the subtitle.
                        if(efecto.urlEfecto() != null && pagina.pagSeccionUrl.equals(efecto.urlEfecto().toString())) {
                            nombreEfecto = s.nombre;
                        }
                    }
                } else {
                    //Toman el nombre de la tabla seccion
                    for (Seccion seccion : seccionesTabla ) {
                        if(TextUtils.isEmpty(seccion.url) || TextUtils.isEmpty(seccion.nombre))
                            continue;

                        SeccionRSS s = new SeccionRSS();
                        s.nombre = seccion.nombre;
                        s.url = seccion.url;
                        seccionesRSS.add(s);

                        adapterSecciones.add(s.nombre);

                        final String urlEfectoTexto = efecto.urlEfecto() != null ? efecto.urlEfecto().toString() : null;

                        if(urlEfectoTexto != null && seccion.url.equals(urlEfectoTexto)) {
                            nombreEfecto = s.nombre;
                        }
                    }
                }

                // getActionBar is the platform action bar and can be null, in which case no
                // subtitle is set.
                if(nombreEfecto != null && getActivity().getActionBar() != null) {
                    getActivity().getActionBar().setSubtitle(nombreEfecto);
                }

            } catch (SQLException e) {
                // A database failure is only logged; the fragment still returns its view, with
                // whatever sections were added before the failure.
                e.printStackTrace();
            }

        }

        // The feed is fetched only when an effect was loaded and it has a URL; otherwise the list
        // stays empty.
        if(efecto != null && efecto.urlEfecto() != null) {
            parserRSS = new ParserRSS(efecto.urlEfecto()) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Orientation is locked to portrait for the first load only; reloads started
                    // from the section dialog do not change it.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(Configuracion.getString(R.string.espere));
                    progressDialog.setIndeterminate(true);
                    // The dialog cannot be dismissed by the user, so it stays up until
                    // onPostExecute or onDestroy closes it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected void onPostExecute(List<RSSItem> items) {
                    super.onPostExecute(items);

                    // A null result leaves the list as it was, but the progress dialog is still
                    // closed.
                    if(items != null) {
                        rssItems.addAll(items);
                        generarListaDeItems();
                    }

                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                }
            };

            parserRSS.execute();
        } else {
            Configuracion.v("Sin efecto para RSS");
        }


        return rootView;
    }

    private void generarListaDeItems() {

        // Each call builds a new adapter over the shared rssItems, so a reload only needs to
        // refill that list and call this again.
        items = rootView.findViewById(R.id.rss_listview);

        items.setAdapter(new RSSAdapter(rssItems));

        items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), ActividadDeFragmento.class);
                i.putExtra(ActividadDeFragmento.EXTRA_CLASS,FragmentoWeb.class);
                // Uses the same list the adapter shows, so the position of the tapped row indexes
                // the right item.
                i.putExtra("FragmentoWeb.URL", rssItems.get(position).getLink());
                startActivity(i);
            }
        });

    }

    /**
     * Builds the section picker each time it opens; it shows adapterSecciones, which is only
     * created when an effect id was given.
     */
    private void mostrarListaSecciones() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(Configuracion.app_name());

        dialogBuilder.setAdapter(adapterSecciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Clearing first keeps the new section's items from being appended after the old
                // ones, since onPostExecute uses addAll.
                limpiarVista();

                final String nombreSeccion = seccionesRSS.get(which).nombre;

                // The subtitle changes before the URL is checked, so a bad URL still leaves the
                // new name shown over an empty list.
                if(nombreSeccion != null && getActivity().getActionBar() != null) {
                    getActivity().getActionBar().setSubtitle(nombreSeccion);
                }

                URL nuevaUrl = null;

                try {

                    // A malformed section URL is only logged; the view was already cleared, so the
                    // list stays empty.
                    nuevaUrl = new URL(seccionesRSS.get(which).url);

                    parserRSS = new ParserRSS(nuevaUrl) {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(Configuracion.getString(R.string.espere));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }

                        @Override
                        protected void onPostExecute(List<RSSItem> items) {
                            super.onPostExecute(items);

                            if(items != null) {
                                rssItems.addAll(items);
                                generarListaDeItems();
                            }

                            if(progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    };

                    // The previous parserRSS reference is replaced without being cancelled, so
                    // onDestroy can cancel only the latest load.
                    parserRSS.execute();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            }
        });

        AlertDialog dialog = dialogBuilder.create();
        // Anchors the dialog to the end edge with a fixed 240 by 480 size in pixels and a custom
        // enter and exit animation.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.animacion_rss_menu_secciones;
        wmlp.gravity = Gravity.END;
        wmlp.width = 240;
        wmlp.height = 480;
        dialog.getWindow().setAttributes(wmlp);
        dialog.show();
    }

    /**
     * Detaches the adapter before emptying the lists it reads from, then clears the feed items and
     * the image list.
     */
    private void limpiarVista() {
        if(items != null)
            items.setAdapter(null);

        if(rssItems != null && rssItems.size() > 0)
            rssItems.clear();

        if(imagenItems != null && imagenItems.size() > 0)
            imagenItems.clear();
    }

    /**
     * Adapter over a list of RSSItem; ids are simply positions and every row can be tapped.
     */
    private class RSSAdapter extends BaseAdapter {
        final List<RSSItem> itemList;

        public RSSAdapter(final List<RSSItem> itemList) {
            this.itemList = itemList;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public Object getItem(final int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public View getView(final int position, View vista, final ViewGroup parent) {

            LayoutInflater inflater = getActivity().getLayoutInflater();

            FilaRSS fila;

            // Holder pattern: child views are looked up once when a row is inflated and cached in
            // the tag, so recycled rows reuse the FilaRSS and every field must be set again on
            // each call.
            if(vista == null) {
                fila = new FilaRSS();
                vista = inflater.inflate(R.layout.rss_layout_row_smartphone, null);
                fila.item_categoria = vista.findViewById(R.id.rss_categoria_item);
                fila.item_fecha = vista.findViewById(R.id.rss_fecha_item);
                fila.item_titulo = vista.findViewById(R.id.rss_titulo_item);
                fila.item_creador = vista.findViewById(R.id.rss_creator_item);
                fila.item_descripcion = vista.findViewById(R.id.rss_descripcion_item);
                fila.item_imagen = vista.findViewById(R.id.rss_imagen_item);
                vista.setTag(fila);
            } else {
                fila = (FilaRSS) vista.getTag();
            }

            //Categoria
            fila.item_categoria.setText(itemList.get(position).getCategory());

            //Formato: Nov 02 09:21
            try {
                String stringFecha = itemList.get(position).getPubDate();

                // Feed dates use English day and month names, so parsing uses Locale.US, while the
                // output below follows the app locale.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss Z",Locale.US);

                Date date = format.parse(stringFecha);

                SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd hh:mm",Configuracion.locale());

                String rssDate = timeFormat.format(date);

                fila.item_fecha.setText(rssDate);

            }  catch (ParseException pe) {
                // If the text does not match the expected pattern, the raw date string is shown
                // unchanged.
                fila.item_fecha.setText(itemList.get(position).getPubDate());
            }

            if(Configuracion.getIdRevista() == 517) {
                fila.item_fecha.setTextColor(Color.parseColor("#a0a627"));
            }

            //Titulo
            fila.item_titulo.setText(itemList.get(position).getTitle());

            //Creator
            fila.item_creador.setText(itemList.get(position).getCreator());

            //Descripcion
            fila.item_descripcion.setText(ParseHTML.aTexto(itemList.get(position).getDescription()));

            //Imagen
            fila.item_imagen.setImageBitmap(itemList.get(position).getBitmapItem());

            // The row's image view is hidden when the drawable has no bitmap and shown otherwise;
            // setting VISIBLE explicitly matters because a recycled row may have been hidden.
            Bitmap b = ((BitmapDrawable)  fila.item_imagen.getDrawable()).getBitmap();
            if(b == null) {
                fila.item_imagen.setVisibility(View.GONE);
            } else {
                fila.item_imagen.setVisibility(View.VISIBLE);
            }

            return vista;
        }

    }

    /**
     * Cached child views of one feed row, stored as the row view's tag.
     */
    private static class FilaRSS {
        private TextView item_categoria;
        private TextView item_fecha;
        private TextView item_titulo;
        private TextView item_creador;
        private TextView item_descripcion;
        private ImageView item_imagen;
    }

    /**
     * Builds the label package/period/cajon/<cajon id>/url/<effect URL>; with package app, period
     * p1 and cajon 7 it reads app/p1/cajon/7/url/ followed by the URL. The event is sent only when
     * the effect has a URL, and efecto must already be loaded.
     */
    private void enviarAnalytics() {

        final String cajonID = String.valueOf(VistaDocumento.cajonD);
        final String periodoID = VistaDocumento.periodoD;
        final String pkg = Configuracion.ga_package_name();

        final String urlEf = (efecto.urlEfecto() != null) ?
                pkg.concat("/").concat(periodoID).concat("/cajon/").concat(cajonID).concat("/url/")
                        .concat(efecto.urlEfecto().toString()):
                "";

        if(efecto.urlEfecto() != null) {
            Analytics.evento("Power-Flip", "rss", urlEf, 0L);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Empties the list and cancels the running load so a late result does not write into a
        // destroyed fragment, then clears the sections and closes any open progress dialog.
        limpiarVista();

        if(parserRSS != null)
            parserRSS.cancel(true);

        if(seccionesRSS != null && seccionesRSS.size() > 0)
            seccionesRSS.clear();

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
