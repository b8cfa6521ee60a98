package com.telrofen.entitlements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.Suscripcion;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.widget.LinearLayoutParams;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.SavePreferences;
import com.telrofen.web.RespuestaExterna;
import com.telrofen.web.ServicioSuscripcion;
import com.telrofen.web.TaskObtenerSuscripciones;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class Entitlements implements PurchasesUpdatedListener, BillingClientStateListener {

    public static Context appContext;	// globalContext danger

    public enum Permiso {
        ABRIR_EJEMPLAR,
        EJECUTAR_ACTION_POINT,
        INICIAR_AUTODESCARGA,
        ZOOM
    }

    public enum Acceso {
        DESCONOCIDO(false),
        DENEGADO(false),
        REQUIERE_COMPRA(false),
        PENDIENTE(false),
        COMPRA_FALLIDA(false),
        COMPRA_CANCELADA(false),
        ABRIR_EDICION_FREEMIUM(true),
        ABRIR_ACTIONPOINT_PREMIUM(true),
        EDICION_COMPRADA(true),
        SUSCRIPCION_COMPRADA(true),
        SUSCRIPCION_VIGENTE(true),
        CODIGO_ACEPTADO(true),
        ACCESO_GRATUITO(true),
        ACEPTADO_DEBUG(true);

        public final boolean puedeEntrar;

        Acceso(boolean puedeEntrar) {
            this.puedeEntrar = puedeEntrar;
        }
    }

    private static Entitlements entitlements;
    private final Map<String, Suscripcion> suscripcionesProcesadas = new LinkedHashMap<>();

    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    private static final List<Suscripcion> suscripciones = new ArrayList<>();

    private BillingClient billingClient ;
    private boolean tieneSuscripciones;
    private boolean suscripcionIlimitada;

    private boolean suscripcionDiarios;

    private boolean puedeComprar;

    private Callback<Acceso> callback;

    private Activity contexto;

    private EditText textCodigo;

    private EditText textUsuario;
    private EditText textContrasena;
    private String skuComprando;

    private Portada portada;

    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    // Valor añadido para prevenir el trigger del menu de compras dos veces seguidas
    private boolean mostrandoMenuCompras = false;

    private String tipoSku; //subs/inapp

    private Entitlements() {
    }

    public static Entitlements getEntitlements() {
        if (entitlements == null)
            entitlements = new Entitlements();
        return entitlements;
    }

    /**
     * Configurar los parámetros de la clase Entitlements al iniciar la aplicación (MainActivity)
     * @param contexto Un contexto valido. No se permite Application Context
     */
    public void startHelper(Activity contexto) {
        try {
            // inicializar variables que dependen del contexto
            this.contexto = contexto;

            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(contexto).enablePendingPurchases().setListener(this).build();
                billingClient.startConnection(this);
            }
        } catch(NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Verificar la condición para autorizar una acción del usuario en el documento seleccionado
     * @param idDocumento ID de Documento (paginasItem)
     * @param permiso Permiso a evaluar
     * @param esGratuito Bandera de la edición que interviene en la evaluación de los permisos freemium y de action point
     * @param callback Devuelve el Acceso resultante de evaluar las condiciones actuales
     */

    public void tieneAcceso(long idDocumento, Permiso permiso, boolean esGratuito, Callback<Acceso> callback) {

        EnumSet<Permiso> permisosEdicionFreemium;
        Set<Integer> integers;
        String productoAndroid;

        suscripcionIlimitada = Configuracion.getBoolean(R.bool.suscripcion_wallet_ilimitada);

        suscripcionDiarios = Configuracion.getBoolean(R.bool.suscripcion_wallet_ejemplares_diarios);

        boolean soloEjemplarGratis = Configuracion.esFree();

        boolean esFreemium = Configuracion.esFreemium();

        boolean usaCodigos = Configuracion.usaCodigos();

        Configuracion.v("MOSTRAR DOCUMENTO FREE DE COMPRA: " + soloEjemplarGratis);

        boolean esEdicionActual = false;

        // Evaluar la condición de acción geneal por parte del usuario
        // La edición no requiere acción con alcance particular a diferentes niveles

        // Acceso Gratuito
        // verificar si la aplicación es freemium y los permisos involucran la previsualización de algún documento de la edición

        permisosEdicionFreemium = EnumSet.of(Permiso.ABRIR_EJEMPLAR, Permiso.INICIAR_AUTODESCARGA);

        if (!esGratuito && esFreemium && permisosEdicionFreemium.contains(permiso)
                || soloEjemplarGratis) {
            // acceso gratuito garantizado
            callback.callback(Acceso.ABRIR_EDICION_FREEMIUM);

        // Siempre desplegar el action point cuando no sea una app freemium
        } else if (!esFreemium && permiso == Permiso.EJECUTAR_ACTION_POINT
                || soloEjemplarGratis) {
            // Debido que se ejecuta el action point sin necesidad de compra
            callback.callback(Acceso.ABRIR_ACTIONPOINT_PREMIUM);
        }else if(esFreemium && !esGratuito && permiso == Permiso.EJECUTAR_ACTION_POINT || soloEjemplarGratis){
            callback.callback(Acceso.ABRIR_ACTIONPOINT_PREMIUM);
        } else if (suscripcionExternaVigente()) {
            // acceso gratuito porque tiene una suscripcion externa vigente
            callback.callback(Acceso.SUSCRIPCION_VIGENTE);

        // Acceso Gratuito por ID de Edicion
        // si el ID de revista corresponde a edicion gratuita (ver lista gratuita) no se debe auditar el acceso

        } else {
            try {
                int idRevista = Configuracion.getIdRevista();
                //temporalmente poner todos los ID's que se usarán como gratuitas

                integers = new HashSet<>(Arrays.asList(
                        1382,
                        1290,
                        202));

                if (integers.contains(idRevista)) {
                    // la edicion es gratuita, acceso asegurado
                    callback.callback(Acceso.ACCESO_GRATUITO);

                } else {
                    // Mecanismos de revision de compra
                    // la edición cuenta con condiciones para validar su licenciamiento
                    // compra/suscripcion externa/suscripcion interna

                    // Obtener la portada que alberga el documento
                    portada = DatabaseHelper.get(Portada.class).queryForId(idDocumento);

                    // la portada es de la edicion actual?

                    esEdicionActual = portada.idEdicion == Configuracion.getIdRevista();

                    // si no tiene producto asociado no se debe auditar el acceso, fue provisionado por otro medio

                    productoAndroid = portada.productoAndroid;

                    if (TextUtils.isEmpty(productoAndroid) && Configuracion.usa_acceso_sin_producto()
                            && !tieneSuscripciones) {
                        callback.callback(Acceso.ACCESO_GRATUITO);

                    } else {
                        // validar comprar o compras internas

                        // No necesita compra especial para el evaluado este freemium o con codigos
                        // restricción por compra
                        if (DatabaseHelper.get(Documento.class).idExists(idDocumento)
                                && !esFreemium && !usaCodigos) {
                            // fue comprado
                            callback.callback(Acceso.EDICION_COMPRADA);
                        } else if (Almacenamiento.existePathDocumento(idDocumento)
                                && !esFreemium && !usaCodigos) {
                            // fue comprado
                            callback.callback(Acceso.EDICION_COMPRADA);
                        } else {
                            // revisar diferentes mecanismos de evaluación
                            if (esEdicionActual){
                                // suscripcion ilimatada o limitada compatible con la edicion esperada?
                                if(!suscripcionIlimitada){
                                    if(suscripcionLimitada(callback, portada)){
                                        return;
                                    }
                                } else if (suscripcionIlimitada(callback)) {
                                    return;
                                }
                            }

                            // Verificar la compra individual del producto
                            Purchase purchase = purchaseMap.get(productoAndroid);

                            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                callback.callback(Acceso.EDICION_COMPRADA);
                                // solicitar compra individual
                            } else {
                                callback.callback(Acceso.REQUIERE_COMPRA);
                            }
                        }
                    }

                }
            } catch (SQLException e) {
                Configuracion.v("Error al obtener portada en permiso", e);
                callback.callback(Acceso.DENEGADO);
            }
        }
    }

    /**
     * Mostrar el menu de compra con alcances de acuerdo al documento relacionado.
     * El menu se adecua segun el tipo de licenciamiento que requiere el usuario.
     * No se debe hacer ningún cargo hasta que el usuario lo haya autorizado explicitamente.
     * @param producto SKU del producto de la portada
     * @param callback Devuelve el Acceso resultante de la compra/suscripcion, o un fallo o cancelación
     */
     public void comprar(final String producto, final Callback<Acceso> callback) {
        if (mostrandoMenuCompras) {
            return;
        }

        if (contexto == null) {
            callback.callback(Acceso.DENEGADO);
            mostrandoMenuCompras = false;
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setCancelable(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setIcon(R.drawable.ic_launcher);

        builder.setTitle(R.string.app_name);

        //despliega menú de compras

        builder.setNegativeButton(Configuracion.getString(R.string.cancelar),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    mostrandoMenuCompras = false;
                }
            });

        ViewGroup dialogo = (ViewGroup) LayoutInflater.from(contexto).inflate(R.layout.dialogo_compra, null, false);

        final View botonComprarEjemplar = dialogo.findViewById(R.id.boton_comprar_ejemplar);
        final View botonComprarSuscripcion = dialogo.findViewById(R.id.boton_comprar_suscripcion);
        final View botonTengoSuscripcion = dialogo.findViewById(R.id.boton_tengo_suscripcion);
        final View botonUsarCodigo = dialogo.findViewById(R.id.boton_usar_codigo);

        //desplegar lo botones segun el licenciamiento requerido por el usuario
        if (!Configuracion.usaCodigos()) {
            dialogo.removeView(botonUsarCodigo);
        }

        if (!Configuracion.usaSuscripcionExterna()) {
            dialogo.removeView(botonTengoSuscripcion);
        }

        //Obtener el sku del producto y el precio para crear el botón

        boolean obtieneSkuProducto = !TextUtils.isEmpty(producto) && !esProductoSuscripcion(producto);

        // Si no se requiere proporcionar un sku producto no mostrar el botón de compra
        if (!obtieneSkuProducto) {
            // remover el botón de compra
            dialogo.removeView(botonComprarEjemplar);
        } else {
            // solicitar a las compras el sku del producto. Obtener el precio
            SkuDetails skuDetails = skuDetailsMap.get(producto);

            if (skuDetails != null) {
                // Agregar el precio al texto
                Button btnCompraIndividual = (Button) botonComprarEjemplar;
                btnCompraIndividual.setText(btnCompraIndividual.getText() + " " + skuDetails.getPrice());

            } else {
                // no permitir la compra
                // caso de falla interna, cualquier cosa
                mostrandoMenuCompras = false;
                callback.callback(Acceso.COMPRA_FALLIDA);
                return;
            }
        }

        /*
         * Validación para despliegue del menu de suscribcion
         */

        boolean validarFechaCompra = portada.idEdicion == Configuracion.getIdRevista();

        boolean sinFechaCompra = Configuracion.getPrimerPortada() != portada.idPortada;

        // quitar el botón suscribirme si la suscripcion limitada no corresponde a la primera portada,
        // si la portada no es de la edicion actual o si no hay suscripciones procesadas

        if (!suscripcionIlimitada && sinFechaCompra || !validarFechaCompra || suscripcionesProcesadas.isEmpty()) {
            dialogo.removeView(botonComprarSuscripcion);
        }

            /*
            Validación para app's que administran
            un sinfin de ediciones de una misma marca.
            */

        appContext = contexto.getApplicationContext();
        int idRevista = appContext.getResources().getInteger(R.integer.id_revista);
        Configuracion.v("ID EDICIÓN: " + idRevista);

        if (idRevista == 800) {
            dialogo.removeView(botonComprarSuscripcion);
        }

        builder.setView(dialogo);
        builder.setCancelable(true);

        // Instanciar antes para asignar el ancla al Listener y evaluar entusivamente el resultado
        final AlertDialog dialog = builder.create();

        // variable auxiliar con efecto secundario para registrar el procesamiento de la decision del usuario
        final AtomicBoolean procesado = new AtomicBoolean(false);

        //asignar el listener a los botones interesados y resolver la acción a efectuar

        View.OnClickListener listenerBotones = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == botonComprarEjemplar) {

                    compraWallet(producto, callback, "inapp");

                    //aquí no llamamos al callback debido a que la respuesta del API de billing será de forma asincrona
                    // la liberación del callback se hará desde el método
                    procesado.set(true);
                    dialog.dismiss();

                }

                if (v == botonComprarSuscripcion) {
                    // iniciar compra de suscripcion por parte de la wallet

                    compraSuscripcion(callback);
                    procesado.set(true);
                    dialog.dismiss();
                }

                if (v == botonTengoSuscripcion) {
                    // mostrar prompt para solicitar username y password y verificar la suscripcion
                    // por servicio REST
                    suscripcionExterna(callback);
                    procesado.set(true);
                    dialog.dismiss();

                }

                if (v == botonUsarCodigo) {
                    // mostrar prompt para solicitar codigo
                    usarCodigo(callback);
                    procesado.set(true);
                    dialog.dismiss();
                }

                mostrandoMenuCompras = false;
            }
        };

        botonComprarEjemplar.setOnClickListener(listenerBotones);
        botonComprarSuscripcion.setOnClickListener(listenerBotones);
        botonTengoSuscripcion.setOnClickListener(listenerBotones);
        botonUsarCodigo.setOnClickListener(listenerBotones);

        // Si se cancela el menu de compra, retornar al layout principal con un fallo
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.callback(Acceso.COMPRA_CANCELADA);
                procesado.set(true);
                mostrandoMenuCompras = false;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!procesado.get()) {
                    callback.callback(Acceso.COMPRA_CANCELADA);
                }
                mostrandoMenuCompras = false;
            }
        });

        mostrandoMenuCompras = true;
        dialog.show();
    }

    /**
     * Mostrar menu para escribir codigo del usuario, activar la opción para continuar la compra bajo esta modalidad
     * y cancelar correctamente la operación
     * @param callback
     */
    private void usarCodigo(final Callback<Acceso> callback) {

        AlertDialog.Builder builder;

        if (contexto != null) {
            ViewGroup padre = contexto instanceof VistaDocumento ? ((VistaDocumento) contexto).getViewParaInflate() : null;

            //usar vista terciaria para evitar problemas de recyclado. Reemplaza al udso de vistaprincipal agregada al reclycer view
            View viewMenu = LayoutInflater.from(contexto).inflate(R.layout.dialogo_codigo, padre, false);

            textCodigo = viewMenu.findViewById(R.id.text_codigo);

            String codigoLocal = Configuracion.getPreferenciaString(R.string.codigo_suscripcion_ext, "");

            textCodigo.setText(codigoLocal);

            builder = new AlertDialog.Builder(this.contexto);
            builder.setCancelable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.app_name);
            builder.setView(viewMenu);
            builder.setNegativeButton(Configuracion.getString(R.string.cancelar),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setPositiveButton(Configuracion.getString(R.string.aceptar),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final String codigo = textCodigo.getText().toString();

                            // primero se debe autenticar el codigo que proporciona y después procesar la respuesta
                            ServicioSuscripcion.verificarCodigo(codigo, portada.productoAndroid, false, portada.idPortada, new Callback<RespuestaExterna>() {
                                @Override
                                public void callback(final RespuestaExterna respuestaExterna) {
                                    if (respuestaExterna == null) {
                                        callback.callback(Acceso.DENEGADO);

                                        // Puede incluso no haber conexion a internet
                                        uiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(contexto, R.string.modo_test_sin_conexion, Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    } else if (respuestaExterna.aceptado) {
                                        uiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(contexto, R.string.codigo_activo, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        salvarCodigo(codigo);
                                        callback.callback(Acceso.CODIGO_ACEPTADO);

                                    } else {
                                        uiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String mensaje = respuestaExterna.mensaje;
                                                if (mensaje == null) {
                                                    mensaje = respuestaExterna.titulo;
                                                }
                                                if (mensaje == null) {
                                                    mensaje = contexto.getString(R.string.codigo_inactivo);
                                                }
                                                Toast.makeText(contexto, mensaje, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        callback.callback(Acceso.DENEGADO);
                                    }
                                }
                            });
                        }

                    });

            AlertDialog dialog = builder.create();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.callback(Acceso.COMPRA_CANCELADA);
                }
            });

            dialog.show();
        }
    }

    /**
     * Ingresar username y password para verificar la suscripcion
     * @param callback
     */
    private void suscripcionExterna(final Callback<Acceso> callback) {
        //mostrar prompt para el usuario

        AlertDialog.Builder builder;
        if (contexto != null) {
            ViewGroup padre = contexto instanceof VistaDocumento ? ((VistaDocumento) contexto).getViewParaInflate() : null;
            final View viewMenu = LayoutInflater.from(contexto).inflate(R.layout.dialogo_suscripcion, padre, false);

            //buscar campos de texto para el password y username
            textUsuario = viewMenu.findViewById(R.id.text_usuario);
            textUsuario.setText(Configuracion.getPreferenciaString(R.string.usuario_suscripcion_ext, ""));

            textContrasena = viewMenu.findViewById(R.id.text_contrasena);
            textContrasena.setText(Configuracion.getPreferenciaString(R.string.contrasena_suscripcion_ext, ""));

            builder = new AlertDialog.Builder(contexto);
            builder.setCancelable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setIcon(R.drawable.ic_launcher);

            builder.setTitle(R.string.app_name);
            builder.setView(viewMenu);
            builder.setNegativeButton(Configuracion.getString(R.string.cancelar),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.setPositiveButton(Configuracion.getString(R.string.aceptar),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //enviar información para responder al servidor

                            final String usuario = textUsuario.getText().toString();
                            final String pass = textContrasena.getText().toString();

                            //si ni el pase ni el usario fueron ingresados, mostrar los mensajes de error
                            //, indicando que deberán llenar ambos campos
                            if (TextUtils.isEmpty(usuario) && TextUtils.isEmpty(pass)) {
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(contexto, R.string.suscripcion_user_pass_incorrrecto, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                callback.callback(Acceso.DENEGADO);

                            } else {


                                ServicioSuscripcion.verificarSuscripcion(usuario, pass, new Callback<RespuestaExterna>() {
                                    @Override
                                    public void callback(final RespuestaExterna respuestaExterna) {
                                        if (respuestaExterna.aceptado) {

                                            uiThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(contexto, R.string.suscripcion_acceso_completo, Toast.LENGTH_LONG).show();
                                                }
                                            });

                                            salvarSuscripcion();
                                            callback.callback(Acceso.SUSCRIPCION_VIGENTE);


                                        } else {

                                            uiThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(contexto, R.string.suscripcion_user_pass_incorrrecto, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);
                                            callback.callback(Acceso.DENEGADO);

                                        }

                                    }
                                });
                            }
                        }
                    });

            AlertDialog dialog = builder.create();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.callback(Acceso.COMPRA_CANCELADA);
                }
            });

            dialog.show();
        }
    }

    /**
     * Mostrar menu de suscripcion, activar la opción para continuar la compra bajo esta modalidad
     * y cancelar correctamente la operación
     * @param callback
     */
    private void compraSuscripcion(final Callback<Acceso> callback) {

        if (contexto == null) {
            callback.callback(Acceso.DENEGADO);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setCancelable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setIcon(R.drawable.ic_launcher);

        builder.setTitle(R.string.app_name);
        builder.setNegativeButton(Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setCancelable(true);

        // contenedor dinamico para los botones de suscripcion
        LinearLayout linearLayout = new LinearLayout(contexto);

        // configurar orientación y agregar las vistas correspondientes
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        builder.setView(linearLayout);

        // si la suscripcion no es ilimitada, desplegar el texto sobre el ciclo de la suscripcion
        if (!suscripcionIlimitada) {

            if (!suscripcionDiarios) {
                // ciclo mensual o semanal
                builder.setMessage("Al activar tu suscripción iniciara el ciclo a partir del mes actual e incluira la edición o las ediciones que correspondan al mes en curso, las ediciones anteriores se tendrán que adquirir por compra individual. ");
            } else {
                builder.setMessage("Al activar tu suscripción iniciara el ciclo a partir de la fecha actual por el periodo seleccionado, si deseas adquirir ejemplares anteriores se tendran que adquirir por compra individual. ");
            }
        }

        final AlertDialog dialogo = builder.create();

        // variable auxiliar con efecto secundario para registrar el procesamiento de la decision del usuario
        final AtomicBoolean procesado = new AtomicBoolean(false);

        // el tag de cada botón contiene el SKU de la suscripcion

        final View.OnClickListener listenerSuscripcion = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Object tag = v.getTag();

                if (tag instanceof String) {
                    procesado.set(true);

                    // SKU suscripcion valido en google play store
                    final String skuSuscripcion = (String) tag;

                    compraWallet(skuSuscripcion, callback, "subs");

                    dialogo.dismiss();
                } else {
                    dialogo.cancel();
                }
            }
        };

        dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!procesado.get()) {
                    callback.callback(Acceso.COMPRA_CANCELADA);
                }
            }
        });


        Suscripcion suscripcion;

        for (Iterator<Suscripcion> ssc = suscripciones.iterator(); ssc.hasNext(); ) {
            suscripcion = ssc.next();
            String sku = suscripcion.getSku();

            if (suscripcionesProcesadas.containsKey(sku)) {
                //agregar el precio a la descripción de la suscripción

                String titulo = MessageFormat.format("{0} ({1})", suscripcion.getDescripcion(), suscripcion.getSkuDetails().getPrice());

                Button btn = new Button(contexto);

                btn.setText(titulo);
                // Esta linea cambia el aspecto del boton
                btn.setLayoutParams(new LinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                btn.setTag(sku);

                linearLayout.addView(btn);

                btn.setOnClickListener(listenerSuscripcion);
            }
        }

        dialogo.show();
    }

    private void compraWallet(String skuComprando, Callback<Acceso> callback, String tipoSku) {
        if (puedeComprar) {

            this.tipoSku = tipoSku;

            // asignar callback, identificador de producto y tipo
            this.callback = callback;

            this.skuComprando = skuComprando;

            SkuDetails skuDetails = skuDetailsMap.get(skuComprando);

            if (skuDetails != null) {

                // Obtener los detalles correspondientes al producto seleccionado
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                boolean resultado = resultEsAcceso(billingClient.launchBillingFlow(contexto, billingFlowParams));

                // el resultado de la compra llega de forma asincrona en onPurchasesUpdated

                if (!resultado) {
                    callback.callback(Acceso.COMPRA_FALLIDA);
                }

            } else {
                callback.callback(Acceso.COMPRA_FALLIDA);
            }
        } else {
            callback.callback(Acceso.DENEGADO);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (resultEsAcceso(billingResult)) {
            if(purchases!=null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                callback(Acceso.EDICION_COMPRADA);
            }
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {

            Configuracion.w("Falla compra {0}", billingResult.getDebugMessage());
            callback(Acceso.COMPRA_FALLIDA);

        } else {
            // el usuario regreso la compra
            callback(Acceso.COMPRA_CANCELADA);
        }
    }


    private void handlePurchase(Purchase purchase) {
        // se debe confirmar la compra ante el proveedor y tratarla de recuperar cuando sea necesario
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {
            if (purchase.getSkus().contains(skuComprando)) {

                if (tipoSku.equals( "inapp")) {
                    callback(Acceso.EDICION_COMPRADA);
                }

                if (tipoSku.equals("subs")) {
                    callback(Acceso.SUSCRIPCION_COMPRADA);
                }

                skuComprando = null;

            }


            // dejar actualizado el diccionario etiqueta-purchase
            // se usa tanto en compras nuevas como en la recuperación de compras

            for (String etiqueta : purchase.getSkus()) {
                purchaseMap.put(etiqueta, purchase);
            }

            // confirmar compra por parte del servidor
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase);
            }

        }
    }

    /**
     * Reconocer la compra correctamente para evitar un rembolso
     * @param purchase
     */
    private void acknowledgePurchase(final Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Configuracion.i("Confirmado compra {0}", purchase.getSkus().get(0));
            }
        });
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        if (resultEsAcceso(billingResult)) {
            puedeComprar = true;

            // descargar suscripciones para rellenar datos
            new ObtenerSuscripciones(this).execute();

            // buscar compras relacionadas a este usuario.
            recuperarCompras();
        }
    }

    private void recuperarCompras() {
        if (puedeComprar && billingClient.isReady()) {
            // solicitar todas las compras de este usuario para recuperarlas (producto y subscripcion)


            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    if (resultEsAcceso(billingResult)) {
                        for (Purchase purchase : list) {
                            handlePurchase(purchase);
                        }
                    }
                }
            });

            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    if (resultEsAcceso(billingResult)) {
                        for (Purchase purchase : list) {
                            handlePurchase(purchase);
                        }
                    }
                }
            });

        }

    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    private static boolean resultEsAcceso(BillingResult billingResult) {
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
    }

    /**
     * Obtener los detalles de los productos indicados
     * @param productos
     */

    public void queryInventory(final List<String> productos) {

        if (puedeComprar) {

            SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder().setSkusList(productos).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                    if (resultEsAcceso(billingResult)) {

                        Configuracion.v("Inventario correcto");

                        for (SkuDetails skuDetails : list) {
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }
                    } else {
                        Configuracion.v("Query inventory falla {0}", billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * Verificar si el SKU es susceptible de suscripcion
     * @param sku
     * @return
     */
    private static boolean esProductoSuscripcion(String sku) {
        return "suscripcion".equals(sku) || "subscription".equals(sku);
    }

    /**
     * Verificar si el usuario cuenta con una suscripcion ilimitada
     * @param callback
     * @return
     */
    private boolean suscripcionIlimitada(Callback<Acceso> callback) {

        for (Suscripcion suscripcion : suscripciones) {
            Purchase purchase = purchaseMap.get(suscripcion.getSku());
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                callback.callback(Acceso.SUSCRIPCION_VIGENTE);
                return true;
            }
        }

        return false;

    }

    /**
     * Registrar si la suscripcion fue autorizada por el servicio externo
     */
    private void salvarSuscripcion() {
        Configuracion.setPreferenciaString(R.string.usuario_suscripcion_ext, textUsuario.getText().toString());
        Configuracion.setPreferenciaString(R.string.contrasena_suscripcion_ext, textContrasena.getText().toString());
        Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok, true);

    }

    /**
     * Consultar si existe una suscripcion externa vigente
     * @return
     */
    private boolean suscripcionExternaVigente() {
        return Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);
    }

    /**
     * Codigo suministrado para activar acceso libre
     * @param codigo
     */
    private void salvarCodigo(String codigo) {
        String codigoLocal = "codigo_".concat("BBMundo");
        SavePreferences.guardarString(Configuracion.appContext, codigoLocal, codigo);
    }

    public static List<Purchase> listaDeCompras(){
        return new ArrayList<>( new HashSet<>(entitlements.purchaseMap.values()));
    }

    /**
     * Obtener las suscripciones disponibles, cada una con SKU, descripcion y detalles de la tienda
     * @return
     */
    public static List<Suscripcion> suscripciones() {
        return suscripciones;
    }

    private void callback(Acceso acceso){
        if(callback!=null){
            callback.callback(acceso);
            callback = null;
        }
    }

    /**
     * Trata de verificar si aún se sigue recibiendo contenido de la edición con respecto al último mes o semana registrado en la fecha.
     * @param callback
     * @param portada
     * @return
     */
    private boolean suscripcionLimitada(Callback<Acceso> callback, Portada portada){

        Purchase purchase;

        Date periodoVigente;
        Date periodoSuscripcion;

        Date inicioCicloSuscripcion;
        Date inicioCicloEditorial;
        Date finCicloSuscripcion;

        Calendar inicioPeriodoVigente;

        Calendar inicioSuscripcion;
        Calendar finSuscripcion;

        for (Suscripcion suscripcion : suscripciones) {
            purchase = purchaseMap.get(suscripcion.getSku());

            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                periodoVigente = portada.periodo;
                periodoSuscripcion = new Date(purchase.getPurchaseTime());

                /*
                Realiza una comparación para verificar si el ejemplar
                está dentro del periodo de suscripcción
                 */

                inicioPeriodoVigente = Calendar.getInstance(Configuracion.locale());
                inicioPeriodoVigente.setTime(periodoVigente);
                inicioPeriodoVigente.set(Calendar.HOUR_OF_DAY,0);
                inicioPeriodoVigente.set(Calendar.MINUTE,0);
                inicioPeriodoVigente.set(Calendar.SECOND,1);
                inicioPeriodoVigente.set(Calendar.MILLISECOND,0);

                // Suscripción vigente o activa
                inicioSuscripcion = Calendar.getInstance(Configuracion.locale());
                inicioSuscripcion.setTime(periodoSuscripcion);
                inicioSuscripcion.set(Calendar.HOUR_OF_DAY,0);
                inicioSuscripcion.set(Calendar.MINUTE,0);
                inicioSuscripcion.set(Calendar.SECOND,0);
                inicioSuscripcion.set(Calendar.MILLISECOND,0);

                finSuscripcion = Calendar.getInstance(Configuracion.locale());
                finSuscripcion.setTime(periodoSuscripcion);
                finSuscripcion.set(Calendar.HOUR_OF_DAY,23);
                finSuscripcion.set(Calendar.MINUTE,59);
                finSuscripcion.set(Calendar.SECOND,59);
                finSuscripcion.set(Calendar.MILLISECOND,0);

                // la duración del ciclo se deduce de la descripción de la suscripción

                if(suscripcion.getDescripcion().toLowerCase().contains("anual")){
                    finSuscripcion.add(Calendar.YEAR,1);
                }

                if(suscripcion.getDescripcion().toLowerCase().contains("mensual")){
                    finSuscripcion.add(Calendar.MONTH,1);
                }



                if(! Configuracion.getBoolean(R.bool.suscripcion_wallet_ejemplares_diarios)) {

                    inicioPeriodoVigente.set(Calendar.DATE,1);//Iniciamos desde el día 1.

                    inicioSuscripcion.set(Calendar.DATE,1);

                    finSuscripcion.add(Calendar.MONTH,-1);
                    finSuscripcion.set(Calendar.DAY_OF_MONTH,finSuscripcion.getActualMaximum(Calendar.DAY_OF_MONTH));;

                    inicioCicloEditorial = inicioPeriodoVigente.getTime();

                    inicioCicloSuscripcion = inicioSuscripcion.getTime();

                    finCicloSuscripcion = finSuscripcion.getTime();

                    try {

                        Configuracion.v("Suscripcion Mensual/Semanal--------------------------------------" );
                        Configuracion.v( "Datos Suscripcion Edicion: " + Configuracion.getIdRevista());
                        Configuracion.v( "Datos Suscripcion App: " + Configuracion.app_name());
                        Configuracion.v( "Datos Suscripcion Sku: " + purchase.getSkus());
                        Configuracion.v( "Datos Suscripcion Inicio: " + inicioCicloSuscripcion.toString());
                        Configuracion.v( "Datos Suscripcion Fin: " + finCicloSuscripcion.toString());
                        Configuracion.v( "Datos Suscripcion Order id: " + purchase.getOrderId());
                        Configuracion.v( "Datos Suscripcion Package: " + purchase.getPackageName());
                        Configuracion.v( "Datos Suscripcion Signature: " + purchase.getSignature());

                    } catch (NullPointerException e) {

                        e.printStackTrace();

                    }


                    if (inicioCicloEditorial.after(inicioCicloSuscripcion) && inicioCicloEditorial.before(finCicloSuscripcion))
                    {
                        callback.callback(Acceso.EDICION_COMPRADA);
                        return true;
                    }

                }
                else {

                    inicioCicloEditorial = inicioPeriodoVigente.getTime();

                    inicioCicloSuscripcion = inicioSuscripcion.getTime();

                    finCicloSuscripcion = finSuscripcion.getTime();

                    try {

                        Configuracion.v("Suscripcion Diarios--------------------------------------" );
                        Configuracion.v( "Datos Suscripcion Edicion: " + Configuracion.getIdRevista());
                        Configuracion.v( "Datos Suscripcion App: " + Configuracion.app_name());
                        Configuracion.v( "Datos Suscripcion Sku: " + purchase.getSkus());
                        Configuracion.v( "Datos Suscripcion Inicio: " + inicioCicloSuscripcion.toString());
                        Configuracion.v( "Datos Suscripcion Fin: " + finCicloSuscripcion.toString());
                        Configuracion.v( "Datos Suscripcion Order id: " + purchase.getOrderId());
                        Configuracion.v( "Datos Suscripcion Package: " + purchase.getPackageName());
                        Configuracion.v( "Datos Suscripcion Signature: " + purchase.getSignature());

                    } catch (NullPointerException e) {

                        e.printStackTrace();

                    }

                    if(inicioCicloEditorial.after(inicioCicloSuscripcion) && inicioCicloEditorial.before(finCicloSuscripcion)) {
                        callback.callback(Acceso.EDICION_COMPRADA);
                        return true;
                    }

                }


            }
        }

        return false;

    }

    /**
     * Descargar las suscripciones disponibles y consultar sus detalles en la tienda
     */
    private static class ObtenerSuscripciones extends TaskObtenerSuscripciones {

        private final WeakReference<Entitlements> entitlementsRef;

        ObtenerSuscripciones(Entitlements entitlements) {
            entitlementsRef = new WeakReference<>(entitlements);
        }

        @Override
        protected void onPostExecute(List<Suscripcion> lista) {
            super.onPostExecute(lista);

            final Entitlements entitlements = entitlementsRef.get();

            if (entitlements == null) {
                return;
            }

            suscripciones.clear();
            suscripciones.addAll(lista);

            entitlements.suscripcionesProcesadas.clear();

            List<String> skus = new ArrayList<>();

            for (Suscripcion suscripcion : lista) {
                skus.add(suscripcion.getSku());
                entitlements.tieneSuscripciones = true;
            }

            if (entitlements.puedeComprar) {

                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.SUBS).build();

                entitlements.billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        if (resultEsAcceso(billingResult)) {
                            asignarProductosSuscripciones(list, entitlements);
                        }
                    }
                });
            }
        }

        /**
         * Relacionar los detalles de la tienda con las suscripciones descargadas
         */
        private void asignarProductosSuscripciones(List<SkuDetails> list, Entitlements entitlements) {

            for (SkuDetails skuDetails : list) {
                entitlements.skuDetailsMap.put(skuDetails.getSku(), skuDetails);
            }

            for (Suscripcion suscripcion : suscripciones) {
                String sku = suscripcion.getSku();
                SkuDetails skuDetails = entitlements.skuDetailsMap.get(sku);

                if (skuDetails != null) {
                    suscripcion.setSkuDetails(skuDetails);
                    entitlements.suscripcionesProcesadas.put(sku, suscripcion);
                }
            }
        }
    }


}
