package com.telrofen.notificaciones;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.nativo.R;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.RecursoWeb;
import com.telrofen.web.TaskDescargarDocumento;
import com.telrofen.web.TaskObtenerPortadas;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

public class GCMIntentService extends JobIntentService {

    // constantes para el JobService
    public static final int JOB_ID = 100;
    // claves en el bundle
    public static final String KEY_TIPO = "tipo";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CAJON = "cajon";
    public static final String KEY_DOCUMENTO = "documento";
    public static final String KEY_URLPORTADA = "urlportada";
    public static final String KEY_IDPORTADA = "idportada";

    // tipos de notificación
    public static final String TIPO_NORMAL = "0";
    public static final String TIPO_GOTO_TRAY = "1";
    public static final String TIPO_LINK = "2";

    // id de la notificación, si aparece al mismo tiempo mas de una sera el
    // ultimo mensaje
    public static final int NOTIFICATION_ID = 0;
    public static final String ID = "id";

    /**
     * @param context El contexto
     * @param intent  El bundle
     */
    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GCMIntentService.class, JOB_ID, intent);
    }

    public GCMIntentService() {
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // resetear la configuracion
        Configuracion.cargarConfiguracion(getApplicationContext());
        try {
            procesarNotificacion(intent);
        } catch (Exception e) {
            Configuracion.v("Falla de procesamiento en notificacion {0}", e);
        }
    }

    private void procesarNotificacion(Intent notificacionIntent) throws Exception {

        Bundle extras = notificacionIntent.getExtras();
        if (extras == null) return;

        final String tipo = extras.getString(KEY_TIPO, TIPO_NORMAL);
        String titulo = extras.getString(KEY_TITLE);
        String mensaje = extras.getString(KEY_MESSAGE);
        String LinkPortada = extras.getString(KEY_URLPORTADA);
        String idPortada = "";

        switch (tipo) {
            case TIPO_NORMAL:
                idPortada = extras.getString(KEY_IDPORTADA);
                notificacionNormal(titulo, mensaje, idPortada, LinkPortada);
                break;
            case TIPO_GOTO_TRAY:
                String idDocumento = extras.getString(KEY_DOCUMENTO);
                String cajon = extras.getString(KEY_CAJON);
                Bitmap bmp = portadaDeUrl(LinkPortada);
                notificacionGotoTray(titulo, mensaje, bmp, idDocumento, cajon);
                break;
            case TIPO_LINK:
                String link = extras.getString("link");
                notificacionLink(titulo, mensaje, link);
                break;
        }

    }

    /**
     * Descarga la imagen de la url
     *
     * @param LinkPortada link de la portada
     * @return la portada del documento a Bitmap
     */
    private Bitmap portadaDeUrl(String LinkPortada) {
        Bitmap bmp;
        try (InputStream entrada = new URL(LinkPortada).openStream()) {
            bmp = BitmapFactory.decodeStream(entrada);
        } catch (Exception e) {
            // en caso de algun error pone el logo (no vuelve nulo)
            bmp = BitmapFactory
                    .decodeResource(getResources(), R.drawable.splash);
        }
        return bmp;
    }

    /**
     * Crea la notificacion normal por su ID.
     * Analiza si hay internet para intentar descargar el documento o sino solo
     * presenta la notificacion
     *
     * @param titulo      titulo del mensaje
     * @param mensaje     cuerpo del mensaje
     * @param idPortada   id de la portada
     * @param LinkPortada link de la portada del documento
     */
    private void notificacionNormal(String titulo, String mensaje, String idPortada, String LinkPortada) {

        if (mensaje == null) return;
        long id = 0;

        if (!TextUtils.isEmpty(idPortada)) {
            try {
                id = Long.parseLong(idPortada);
            } catch (NumberFormatException e) {
                Configuracion.d("Id de portada en notificacion no es entero {0}", idPortada);
            }
        }

        Bitmap bmp = portadaDeUrl(LinkPortada);

        if (Conectividad.tieneInternet() && id > 0L) {
            parserPortadas(id, titulo, mensaje, bmp);
        } else {
            // si no hay internet o la id es 0
            mostrarNotificacionNormal(titulo, mensaje, bmp);
        }
    }

    /*
     * Crea la notificacion Goto Tray
     * Si el documento no esta en la base de datos lo descarga y
     * presenta la notificacion que abre el documento
     */
    private void notificacionGotoTray(String titulo, String mensaje, Bitmap portada, String idDocumento, String cajon) throws Exception {

        long iddoc = Long.parseLong(idDocumento);

        Documento doc = null;

        // si el documento no esta descargado, deja la opcion de descargar el documento y
        // descargar las paginas del cajon
        if ((doc = Database.documentoConId(iddoc)) == null) {
            try {
                doc = TaskDescargarDocumento.descargarDocumento(iddoc, false);
            } catch (Exception e) {
                // sin conexion o descarga fallida: queda la notificacion normal
            }
        }
        if (doc == null) {
            mostrarNotificacionNormal(titulo, mensaje, portada);
            return;
        }

        //ABRE LA VISTA DE DOCUMENTOS
        Intent resultadoIntent = new Intent(this, VistaDocumento.class);
        resultadoIntent.putExtra("com.telrofen.DOCUMENTO_ID", doc.idDocumento);
        resultadoIntent.putExtra("com.telrofen.CAJON", cajon);
        // ABRE LA VISTA DEL RACK, DONDE ESTAN TODOS LOS DOCUMENTOS DESCARGADOS
        Intent AbrirRack = new Intent(this, RackND.class);
        AbrirRack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Create a PendingIntent to start the RackND activity with the result Intent
        PendingIntent resultPendingIntent = PendingIntent.getActivities(
                this,
                0,
                new Intent[]{AbrirRack, resultadoIntent},
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        mostrarNotificacion(titulo, mensaje, portada, resultPendingIntent);
    }

    /*
     * Crea la notificacion que abre un link
     */
    private void notificacionLink(String titulo, String mensaje, String link) {


        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Bitmap bmp;
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.splash);

        mostrarNotificacion(titulo, mensaje, bmp, pendingIntent);
    }

    /*
     * Baja de la web las portadas y las almacena en la base de datos La
     * portada se usa para mostrar el documento en la notificacion cuando se
     * activa o recibe el mensaje
     */
    private void parserPortadas(long idPortada, String titulo, String mensaje, Bitmap portada) {
        ObtenerPortadasNotificar task = new ObtenerPortadasNotificar(idPortada, titulo, mensaje, portada, this);
        task.execute();
    }

    /*
     * Descarga un docuemnto que se va a visualizar
     */
    private void descargarDocumento(long idDocumento, String titulo, String mensaje, Bitmap portada) {
        Documento documentoDescargado = null;
        try {
            documentoDescargado = DatabaseHelper.get(Documento.class).queryForId(idDocumento);
        } catch (SQLException e) {
            e.printStackTrace();

            // error al consultar el documento
            mostrarNotificacionNormal(titulo, mensaje, portada);
        }

        if (documentoDescargado == null) {
            // el documento no estaba descargado
            DescargarDocumentoNotificar task = new DescargarDocumentoNotificar(idDocumento, true, titulo, mensaje, portada, this);
            task.execute();
        } else {
            // documento encontrado, lo muestra
            mostrarNotificacionNormal(titulo, mensaje, portada);
        }
    }

    /*
     * Descarga los recursos de un docuemnto para Visualizarlo
     */
    private void descargarRecursos(final Documento documentoDescargado, final String titulo, final String mensaje, final Bitmap portada) {

        final List<RecursoWeb> listaDeRecursos = documentoDescargado.listaDeRecursos();

        final String grupoDescarga = documentoDescargado.grupoDescarga();

        DescargaListener listener = new DescargaListener(true) {
            int contadorDescargas = 0;

            @Override
            public void exito(URL remoto) {
                notificarDescarga();
            }

            @Override
            public void fracaso(URL remoto, String error) {
                super.fracaso(remoto, error);
                notificarDescarga();
            }

            private void notificarDescarga() {
                contadorDescargas = contadorDescargas + 1;
                if (contadorDescargas >= listaDeRecursos.size()) {
                    Configuracion.v("Documento descargado " + documentoDescargado.periodoStr);

                    try {
                        documentoDescargado.update();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // ya se descargaron todos los recursos
                    mostrarNotificacionNormal(titulo, mensaje, portada);
                }
            }
        };

        for (RecursoWeb recurso : listaDeRecursos) {
            Descargas.descargar(recurso.getFuente(), recurso.getDestino(), listener, grupoDescarga);
        }
    }

    private void mostrarNotificacionNormal(String titulo, String mensaje, Bitmap portada) {
        Intent resultadoIntent = new Intent(getBaseContext(), VistaSplash.class);
        PendingIntent resultadoPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultadoIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        mostrarNotificacion(titulo, mensaje, portada, resultadoPendingIntent);
    }

    /*
     * Notifica un mensaje por ticker al usuario del telefono
     */
    @SuppressWarnings("ConstantConditions")
    void mostrarNotificacion(String titulo, String mensaje, Bitmap portada, PendingIntent resultadoPendingIntent) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        NotificationCompat.Builder builder = construirNotificacion(titulo, mensaje, portada);
        builder.setContentIntent(resultadoPendingIntent);

        Notification notificacion = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notificacion);
    }

    private NotificationCompat.Builder construirNotificacion(String titulo, String mensaje, Bitmap portada) {

        // id del canal de actualizaciones
        final String idUnicoCanal = CanalesDeNotificacion.getIdCanalActualizaciones(this);
        CanalesDeNotificacion.verificarCanal(this, idUnicoCanal, Configuracion.app_name());
        NotificationCompat.Builder builder;

        // Se puede crear y configurar la notificación de una sola vez desde el objeto Builder.
        // El constructor nuevo del Builder incluye una ID de canal.
        builder = new NotificationCompat.Builder(this, idUnicoCanal);

        final String packageName = getApplicationContext().getPackageName();
        Configuracion.v("Notificación titulo: " + titulo);
        Configuracion.v("Notificación packageName: " + packageName);
        // Establezca el icono que debe mostrarse en la barra de estado.
        builder.setSmallIcon(R.drawable.ic_noti);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_launcher));

        // establecer el titulo
        if ((titulo != null) && (!titulo.isEmpty())) {
            builder.setContentTitle(titulo);
        } else {
            // si no hay titulo se pone el nombre de la app
            builder.setContentTitle(Configuracion.app_name());
        }

        // Establezca el mensaje de texto para la notificación.
        builder.setContentText(mensaje);

        // Establezca el patrón de vibración de la notificación en milisegundos
        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

        // Establecer el color de las luces de notificación a ser utilizadas
        builder.setLights(Color.WHITE, 3000, 3000);

        // establecer el sonido de la notificacion
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // cancelar al presionarla
        builder.setAutoCancel(true);

        // establece el estilo de mensaje (texto largo, imagen, etc...)
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.bigPicture(portada);
        style.setSummaryText(mensaje);
        builder.setStyle(style);

        // crea grupos de notificaciones
        builder.setGroup(packageName);
        builder.setGroupSummary(true);

        // para mensajes largos se usa el estilo de texto extenso
        if (mensaje.length() > 40) {
            NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
            big.bigText(mensaje);
            big.setSummaryText(Configuracion.app_name());
            builder.setStyle(big);
        }
        return builder;
    }

    /**
     * Clase asincronica que busca documentos en la web
     * crea un arreglo con los ID de los documentos en la
     * portada, luego descarga el documento si corresponde.
     * si el documento no esta en la portada, no se descarga
     */
    private static class ObtenerPortadasNotificar extends
            TaskObtenerPortadas {
        private String titulo;
        private String mensaje;
        private Bitmap portada;
        private final long idDocumento;
        private WeakReference<GCMIntentService> servicio;

        // el constructor obtiene el id del documento interiormente
        ObtenerPortadasNotificar(long idDocumento, String titulo,
                                 String mensaje, Bitmap portada, GCMIntentService servicio) {
            this.titulo = titulo;
            this.mensaje = mensaje;
            this.idDocumento = idDocumento;
            this.portada = portada;
            this.servicio = new WeakReference<>(servicio);
        }

        @Override
        protected void onPostExecute(List<Portada> result) {
            super.onPostExecute(result);

            final GCMIntentService servicio = this.servicio.get();
            if (servicio == null) {
                return;
            }

            boolean encontrado = false;

            if (result != null) {
                for (Portada p : result) {
                    if (p.idPortada == idDocumento) {
                        encontrado = true;
                        break;
                    }
                }
            }

            // si esta en wifi y existe en la portada lo comienza a
            // descargar
            if (Conectividad.esPorWifi() && encontrado) {
                // y ademas los permisos indican poder descargarla
                if (TaskPermisos.descargar(idDocumento)) {
                    servicio.descargarDocumento(idDocumento, titulo, mensaje, portada);
                } else {
                    servicio.mostrarNotificacionNormal(titulo, mensaje, portada);
                }
            } else {
                servicio.mostrarNotificacionNormal(titulo, mensaje, portada);
            }

        }
    }

    /**
     * Clase asincronica que descarga solo el documento
     */
    private static class DescargarDocumentoNotificar extends
            TaskDescargarDocumento {
        private String titulo;
        private String mensaje;
        private Bitmap portada;
        private WeakReference<GCMIntentService> servicio;

        DescargarDocumentoNotificar(long idDocumento, boolean usaUrlSimple, String titulo,
                                    String mensaje, Bitmap portada, GCMIntentService servicio) {
            super(idDocumento, usaUrlSimple);
            this.titulo = titulo;
            this.mensaje = mensaje;
            this.portada = portada;
            this.servicio = new WeakReference<>(servicio);
        }

        @Override
        protected void onPostExecute(Documento result) {
            super.onPostExecute(result);

            GCMIntentService servicio = this.servicio.get();
            if (servicio == null) {
                return;
            }

            long espacioRecomendado = Almacenamiento.recomendado();
            long espacioDisponible;

            // espacio disponible en la SD, la memoria externa o la interna, en ese orden
            espacioDisponible = (Almacenamiento.tieneMemoriaSDCard()) ?
                    Almacenamiento.sdCardDisponible() :
                    (Almacenamiento.tieneMemoriaExterna() ?
                            Almacenamiento.externoDisponible() : Almacenamiento.internoDisponible());

            // si la descarga fue existosa descarga los recursos
            if (result != null
                    && espacioDisponible > espacioRecomendado) {
                servicio.descargarRecursos(result, titulo, mensaje, portada);
            } else {
                servicio.mostrarNotificacionNormal(titulo, mensaje, portada);
            }
        }

    }
}
