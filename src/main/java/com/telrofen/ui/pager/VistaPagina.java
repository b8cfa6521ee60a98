/*
 * Shows one page of a document as a zoomable view: a small thumbnail appears first, and the full
 * image replaces it once it has been downloaded and decoded, with overlay controls and an optional
 * sticker placed on top. setPagina must come before mostrar. mostrar loads the full image, and
 * ocultar drops back to the thumbnail alone. In landscape, a double-truck page is shown joined
 * with the next page; a DoblePagina task builds that combined file when it is missing. Every
 * background task goes into one list so that detaching or hiding can cancel them all. Pinch
 * gestures change the shared scale, pans change the offsets, and onLayout places every child from
 * those values.
 */
package com.telrofen.ui.pager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.telrofen.Configuracion;
import com.telrofen.avisos.TaskBannersDoc;
import com.telrofen.datos.Database;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.nativo.R;
import com.telrofen.ui.Ocultable;
import com.telrofen.ui.widget.ActividadLecturaComoda;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.utils.Callback;
import com.telrofen.utils.DoblePagina;
import com.telrofen.utils.ViewUtils;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskColocarImagen;
import com.telrofen.web.TaskColocarImagenPagina;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Acts as a click target itself: each click toggles the overlays, and multi-finger moves are
 * intercepted so a pinch over a child still reaches this view's detectors.
 */
public class VistaPagina extends ViewGroup implements Ocultable, View.OnLongClickListener, View.OnClickListener {
  private Pagina pagina;
  private ImageViewRecicladora vistaImagen;
  private ImageViewRecicladora vistaThumbnail;
  private VistaControles vistaControles;
  private VistaControles vistaControlesDT;
  /**
   * Per-event pan deltas, not a running total: colocarVista adds them to the image's current left
   * and top on the next layout.
   */
  private float offsetX = 0, offsetY = 0;
  private ScaleGestureDetector scaleDetector;
  private boolean estaEnZoom = false, haciendoZoom = false;
  /**
   * NaN means the page has not been fitted yet; the first layout of vistaImagen fills both escala
   * and escalaParaFit, and escalaParaFit is the lower bound for pinch zoom.
   */
  private float escala = Float.NaN, escalaAnterior = Float.NaN, escalaParaFit = Float.NaN;
  /**
   * centroEscala is the pinch focus in view pixels; centroPorcentajeEscala is the fraction of the
   * image width and height under the fingers when the gesture began.
   */
  private Pair<Float, Float> centroEscala, centroPorcentajeEscala;
  private GestureDetector panDetector;
  private boolean enPortrait;
  private boolean privado;
  /**
   * Static, so shared by every instance: it holds the size of the most recently decoded thumbnail
   * from any page.
   */
  private static float anchopag ,altopag;
  private boolean mostrandoStickers = true, animandoStickers = false ;
  /**
   * Every task started by this view goes here so onDetachedFromWindow and ocultar can cancel them
   * together.
   */
  private List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();
  /**
   * efectoDT records that the page has a double-truck effect; tieneDT is true only when that
   * effect is present and the device is in landscape, which is when the joined image is shown.
   */
  private boolean tieneDT = false;
  private boolean efectoDT = false;
  private ImageViewRecicladora vistaSticker;
  private Efecto efecto;
  private Sticker sticker;

  public VistaPagina(Context context, boolean privado) {
    super(context);

    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    panDetector = new GestureDetector(context, new PanListener());
    setOnLongClickListener(this);
    setOnClickListener(this);
    this.privado = privado;
  }

  public Pagina getPagina() {
    return pagina;
  }

  /**
   * efecto must not be null because its type is read right away; the orientation is sampled here
   * and refreshed only by onConfigurationChanged.
   */
  public void setPagina(Pagina nueva, Efecto efecto) {
    pagina = nueva;
    this.efecto = efecto;
    int orientacion = getResources().getConfiguration().orientation;
    enPortrait = orientacion == Configuration.ORIENTATION_PORTRAIT;
    efectoDT = efecto.tipo() == Efecto.TipoEfecto.DOUBLE_TRUCK;
    tieneDT = efectoDT && orientacion == Configuration.ORIENTATION_LANDSCAPE;

    mostrarThumbnail();
  }

  /**
   * Drops any software layer that mostrar set, then adds a fresh thumbnail that fills the view. It
   * starts the download, and only the success callback goes on to decode anything.
   */
  private void mostrarThumbnail() {
    setLayerType(LAYER_TYPE_NONE, null);

    if (vistaThumbnail == null) {
      vistaThumbnail = new ImageViewRecicladora(getContext());
    }

    addView(vistaThumbnail);
    FrameLayout.LayoutParams estilo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    estilo.gravity = Gravity.CENTER;
    vistaThumbnail.setLayoutParams(estilo);

    final File pathPagina = pagina.pathPagina();
    final URL urlRemota = pagina.urlPagina();
    // Held weakly so a slow download does not keep the view alive after it is discarded.
    final WeakReference<ImageViewRecicladora> weakVista = new WeakReference<>(vistaThumbnail);

    Descargas.descargar(urlRemota, pathPagina, new DescargaListener(true) {
      @Override
      public void exito(URL url) {
        postDescargaPagina(weakVista,pathPagina);
      }

      @Override
      public void fracaso(URL url, String cadena) {
        // On failure only a log line is written, and the thumbnail stays empty.
        Configuracion.v("No se pudo descargar imagen de pagina " + pagina.idPagina);
      }
    });
  }

  /**
   * Picks the thumbnail source at 200x200: the existing combined file in landscape double truck, a
   * new combined image built with the next page when that file is missing, or the single page when
   * there is no next page (the last page) or no double truck.
   */
  private void postDescargaPagina(WeakReference<ImageViewRecicladora> weakVista, File pathPagina ) {
    Point tamEsperado = new Point(200, 200);
    ImageViewRecicladora vista = weakVista.get();
    if (vista == null) {
      return;
    }
    if (tieneDT) {
      if (pagina.pathPaginaDT().exists()) {
        prepararThumbnail(vista, pagina.pathPaginaDT(), tamEsperado);
      } else {
        Pagina siguiente = Database.paginaDocumento(pagina.documento.idDocumento, pagina.numeroPagina + 1);
        if (siguiente != null) {
          DoblePagina doblePag = new DoblePaginaPostDescarga(this,pagina, siguiente);

          // When Configuracion.tieneMinRam() holds, the task runs on the shared thread pool
          // alongside other tasks; otherwise it uses AsyncTask's default serial executor.
          if (Configuracion.tieneMinRam()) {
            doblePag.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } else {
            doblePag.execute();
          }
          // Registered after starting so cancellation in ocultar or on detach also reaches it.
          tasks.add(doblePag);
        } else {
          prepararThumbnail(vista, pathPagina, tamEsperado);
        }
      }
    } else {
      prepararThumbnail(vista, pathPagina, tamEsperado);
    }
  }

  /**
   * Static with a weak reference, so the background join does not keep the page view alive; it
   * acts only when a combined file exists.
   */
  private static final class DoblePaginaPostDescarga extends DoblePagina {

    private final WeakReference<VistaPagina> vistaPagina;

    DoblePaginaPostDescarga(VistaPagina vista,Pagina paginaIzq, Pagina paginaDer) {
      super(paginaIzq, paginaDer);
      this.vistaPagina = new WeakReference<>(vista);
    }

    @Override
    protected void onPostExecute(File file) {
      super.onPostExecute(file);
      Point tamEsperado = new Point(200, 200);
      VistaPagina vista = vistaPagina.get();
      if( vista !=null ) {
        if (file != null && file.exists()) {
          vista.prepararThumbnail(vista.vistaThumbnail, file, tamEsperado);
        }
      }
    }
  }

  /**
   * The task is added to the list before it runs, so it can be cancelled even if it is still
   * queued.
   */
  private void prepararThumbnail(ImageViewRecicladora vista, File pathPagina, Point tamEsperado) {
    TaskColocarImagen colocarImagen = new ColocarImagenYGuardarTamano(this,vista, pathPagina, tamEsperado);
    tasks.add(colocarImagen);
    colocarImagen.execute();
  }

  /**
   * After the image is placed, records the bitmap size in the static fields read by
   * altoPagina/anchoPagina, then checks whether a portrait double-truck image should be prepared.
   */
  private static class ColocarImagenYGuardarTamano extends TaskColocarImagen {
    private final WeakReference<VistaPagina> vistaPagina;
    ColocarImagenYGuardarTamano(VistaPagina vistaControladora, ImageViewRecicladora vista, File archivo, Point tamEsperado) {
      super(vista, archivo, tamEsperado, "");
    this.vistaPagina = new WeakReference<>(vistaControladora);
  }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      if (bitmap != null) {
        altopag = bitmap.getHeight();
        anchopag = bitmap.getWidth();
      }
      // Como terminó de poner el thumbnail, verifica si esta es doble tru .
      VistaPagina vista = vistaPagina.get();
      if (vista == null) {
        return;
      }
      vista.verificarPathDoubleTruck();
    }
  }

  // En portrait prepara de antemano la imagen doble de una pagina double truck
  private void verificarPathDoubleTruck() {
    // Runs only in portrait on a double-truck page whose combined file is missing and has a next
    // page, and only when tieneMinRam holds; nothing here reads the task's result, which is only
    // registered for cancellation.
    if (efectoDT && enPortrait) {
      if (!pagina.pathPaginaDT().exists()) {
        Pagina siguiente = Database.paginaDocumento(pagina.documento.idDocumento, pagina.numeroPagina + 1);
        if (siguiente != null) {
          if (Configuracion.tieneMinRam()) {
            DoblePagina doblePag = new DoblePagina(pagina, siguiente);
            if (Configuracion.tieneMinRam()) {
              doblePag.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
              doblePag.execute();
            }
            tasks.add(doblePag);
          }
        }
      }
    }
  }

  /**
   * Scales a child to fit the view while keeping its aspect ratio, then positions it. Example:
   * view 1080x1920, child measured 540x800 with density tag 2 gives 1080x1600, scale min(1.0,
   * 1.2)=1.0, so left 0 and top (1920-1600)/2=160.
   */
  private void colocarVista(View vista) {
    if (vista == null) {
      return;
    }
    int anchoActual = getWidth(), altoActual = getHeight();
    int anchoPagina = vista.getMeasuredWidth(), altoPagina = vista.getMeasuredHeight();
    Object tagdensidad = vista.getTag(R.string.key_densidad);
    if (tagdensidad != null) {
      altoPagina *= ((int) tagdensidad);
      anchoPagina *= ((int) tagdensidad);
    }
    float escala = Math.min((float) anchoActual / anchoPagina, (float) altoActual / altoPagina);
    // The fit scale is stored only once, on the first layout of the full image; an infinite ratio,
    // which comes from a zero measured size, is skipped so a later layout can try again.
    if (Float.isNaN(this.escala) && !Float.isInfinite(escala) && vista == vistaImagen) {
      this.escala = this.escalaParaFit = escala;
    }
    // The thumbnail always uses the fit scale, while the full image uses the current zoom scale.
    if (vista == vistaImagen) {
      escala = this.escala;
    }
    int anchoNuevo = (int) (anchoPagina * escala);
    int altoNuevo = (int) (altoPagina * escala);
    int inicioX = vista.getLeft(), inicioY = vista.getTop();
    if (estaEnZoom) {
      inicioX += offsetX;
      inicioY += offsetY;
      // conservar el zoom en el mismo punto centrado
      if (haciendoZoom) {
        float centroX = centroEscala.first;
        float centroY = centroEscala.second;
        float nuevoCentroX = inicioX + anchoNuevo * centroPorcentajeEscala.first;
        float nuevoCentroY = inicioY + altoNuevo * centroPorcentajeEscala.second;
        inicioX = (int) ((float) inicioX - (nuevoCentroX - centroX));
        inicioY = (int) ((float) inicioY - (nuevoCentroY - centroY));
      }
      // Verificar que no se salga
      inicioX = Math.max(anchoActual - anchoNuevo, Math.min(inicioX, 0));
      inicioY = Math.max(altoActual - altoNuevo, Math.min(inicioY, 0));
    }
    // A dimension smaller than the view is centred, which overrides any pan or clamp on that axis.
    if (anchoNuevo <= anchoActual) {
      inicioX = (anchoActual - anchoNuevo) / 2;
    }
    if (altoNuevo <= altoActual) {
      inicioY = (altoActual - altoNuevo) / 2;
    }
    vista.layout(inicioX, inicioY, inicioX + anchoNuevo, inicioY + altoNuevo);
  }

  /**
   * The controls overlays get exactly the image's bounds, so their contents scale and move with
   * the zoomed page.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    colocarVista(vistaThumbnail);
    colocarVista(vistaImagen);
    offsetX = offsetY = 0;
    if (vistaControles != null) {
      try {
        vistaControles.layout(vistaImagen.getLeft(), vistaImagen.getTop(), vistaImagen.getRight(), vistaImagen.getBottom());
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }

    if (vistaControlesDT != null) {
      try {
        vistaControlesDT.layout(vistaImagen.getLeft(), vistaImagen.getTop(), vistaImagen.getRight(), vistaImagen.getBottom());
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }
    // The sticker is scaled by the same zoom as the page and pinned to the image's top-right
    // corner.
    if (vistaImagen != null && vistaSticker != null && vistaSticker.getDrawable() != null && sticker != null) {
      Drawable dibujo = vistaSticker.getDrawable();
      int anchoObjetivo = (int) (dibujo.getIntrinsicWidth() * escala);
      int altoObjetivo = (int) (dibujo.getIntrinsicHeight() * escala);
      int inicioY = vistaImagen.getTop();
      int inicioX = vistaImagen.getRight() - anchoObjetivo;// Arriba a la derecha

        Sticker.Ubicacion ubicacion = sticker.getUbicacion();
        switch (ubicacion){
          default:
            break;
        }

        // habria calcular dependiendo d la ubicacion
        vistaSticker.layout(inicioX, inicioY, inicioX + anchoObjetivo, inicioY + altoObjetivo);
      }
    }

  /**
   * Children are measured with a loose 10000 px AT_MOST bound so they report their natural size,
   * which colocarVista then scales; vistaSticker is sized in onLayout from its drawable instead.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    int widthSpec = MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST);
    int heightSpec = MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST);
    for (View vista : Arrays.asList(vistaThumbnail, vistaImagen, vistaControles, vistaControlesDT)) {
      if (vista != null) {
        vista.measure(widthSpec, heightSpec);
      }
    }
  }

  /**
   * Runs once per shown state: an existing vistaImagen means the full image is already loading or
   * shown, so the call does nothing.
   */
  @Override
  public void mostrar() {
    if (vistaImagen != null) {
      return;
    }
    // usar layer por software si la configuracion lo pide o la pagina es doble
    if(Configuracion.aceleracion_por_sw()  || Configuracion.getPantallaBajaResolucion() || tieneDT)  {
      setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    vistaImagen = new ImageViewRecicladora(getContext());
    addView(vistaImagen);
    final File pathPagina = pagina.pathPagina();
    final URL urlRemota = pagina.urlPagina();

    final WeakReference<VistaPagina> weakVista = new WeakReference<>(this);

    Descargas.descargar(urlRemota, pathPagina, new DescargaListener(true) {
      @Override
      public void exito(URL url) {
        VistaPagina vista = weakVista.get();
        if (vista != null) {
          vista.prepararImagen();
        }
      }

      @Override
      public void fracaso(URL url, String cadena) {
        Configuracion.v("No se pudo descargar imagen de pagina {0}", urlRemota.toString());
      }
    });
  }

  /**
   * Same source choice as postDescargaPagina, but it fills the full-size image view.
   */
  private void prepararImagen() {
    if (tieneDT) {
      if (pagina.pathPaginaDT().exists()) {
        colocarImagen(pagina.pathPaginaDT());
      } else {
        Pagina siguiente = Database.paginaDocumento(pagina.documento.idDocumento, pagina.numeroPagina + 1);
        if (siguiente != null) {
          DoblePagina doblePag = new DoblePaginaColocar(this,pagina, siguiente);
          if (Configuracion.tieneMinRam()) {
            doblePag.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } else {
            doblePag.execute();
          }
          tasks.add(doblePag);
        } else {
          colocarImagen(pagina.pathPagina());
        }
      }
    } else {
      colocarImagen(pagina.pathPagina());
    }
  }

  /**
   * Places the joined image into the full-size view when the background join produced a file; it
   * keeps only a weak reference to the page view.
   */
  private static final class DoblePaginaColocar extends DoblePagina {

    private final WeakReference<VistaPagina> vistaPagina;

    DoblePaginaColocar(VistaPagina vista,Pagina paginaIzq, Pagina paginaDer) {
      super(paginaIzq, paginaDer);
      this.vistaPagina = new WeakReference<>(vista);
    }

    @Override
    protected void onPostExecute(File file) {
      super.onPostExecute(file);

      VistaPagina controladora = vistaPagina.get();
      if (controladora == null) {
        return;
      }
      if (file != null && file.exists()) {
        controladora.colocarImagen(file);
      }
    }
  }

  /**
   * The context must be an Activity, and later a VistaDocumento, because both casts are made here.
   * The target size is the screen size.
   */
  private void colocarImagen(File pathPagina) {
    Point tamEsperado = Configuracion.tamanoPantalla((Activity) getContext());
    TaskColocarImagenPagina colocarImagen = new TaskColocarImagenPagina(this.vistaImagen, pathPagina, tamEsperado, tieneDT) {
      protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (bitmap != null) {
          if (vistaThumbnail != null) {
            // The thumbnail is removed 600 ms after the full image arrives, so it stays behind the
            // new image briefly instead of leaving a gap.
            postDelayed(new Runnable() {
              @Override
              public void run() {
                removeView(vistaThumbnail);
              }
            }, 600);
          }
          if (vistaControles != null) {
            removeView(vistaControles);
          }

          if (vistaControlesDT != null) {
            removeView(vistaControlesDT);
          }
          if (vistaSticker != null) {
            removeView(vistaSticker);
          }
          // The limits are in the source image's full pixel size: a bitmap decoded at 800x1200
          // with sample size 2 gives a 1600x2400 rectangle for the controls.
          int ancho = bitmap.getWidth(), alto = bitmap.getHeight(), factor = getSampleSize();
          Rect limites = new Rect(0, 0, factor * ancho, factor * alto);
          vistaControles = new VistaControles(getContext(), pagina, limites, false, tieneDT, privado);
          addView(vistaControles);
          // In landscape double truck, a second controls layer is added for the next page, with
          // the flag set to true and double truck off.
          if (tieneDT) {
            Pagina siguiente = Database.paginaDocumento(pagina.documento.idDocumento, pagina.numeroPagina + 1);
            if (siguiente != null) {
              vistaControlesDT = new VistaControles(getContext(), siguiente, limites, true, false, privado);
              addView(vistaControlesDT);
            }
          }
        }

        // ahora toca ir por el sticker y colocarlo
        if (efecto != null) {
          // The first configured sticker whose type matches this page's effect is used.
          for (Sticker sticker: Configuracion.getStickers()){
            if (sticker.getTipoDeSticker().esParaPowerFlip(efecto.tipo())){
              VistaPagina.this.sticker = sticker;
              break;
            }
          }

          if (sticker !=null){
            vistaSticker = new ImageViewRecicladora(getContext());
            addView(vistaSticker);

            if (!enPortrait) {
              vistaSticker.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                  ((VistaDocumento) getContext()).mostrarPowerTab();
                }
              });
            }

            WeakReference<ImageViewRecicladora> weakVista = new WeakReference<>(vistaSticker);
            ImageViewRecicladora vista = weakVista.get();
            if ( vista!=null){

              File pathPagina = sticker.getPath();
              // In landscape with horizontal editions, the PT image is preferred when that file
              // exists; in landscape without them no path is set, so the sticker view stays empty;
              // in portrait the normal image is used.
              if (!enPortrait && ((VistaDocumento)getContext()).isEdicionEnHorizontal() ){
                if (sticker.getPathPT().exists()){
                  pathPagina = sticker.getPathPT();
                }else{
                  pathPagina = sticker.getPath();
                }
              } else if (!enPortrait) {
                pathPagina = null;
              }

              if( pathPagina != null && pathPagina.exists()) {
                TaskColocarImagen colocador = new TaskColocarImagen(vista, pathPagina, tamEsperado, "");
                colocador.execute();
                tasks.add(colocador);
              }
            }
          }
        }
        ((VistaDocumento) getContext()).cancelarProgreso();
      }

    };
    tasks.add(colocarImagen);
    colocarImagen.execute();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Builds the hardware or software layer right away, so the first drawing after attach does not
    // pay for it.
    buildLayer();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // cancel(false) lets running work finish, but a cancelled AsyncTask gets onCancelled instead
    // of onPostExecute, so no late result touches this view.
    for (AsyncTask<?, ?, ?> task: tasks) {
      task.cancel(false);
    }
    tasks.clear();
  }

  /**
   * Does nothing if the page was never shown. Otherwise it cancels loads, resets zoom to unfitted
   * so the next layout fits again, re-enables pager scrolling through setEstaEnZoom, and rebuilds
   * the thumbnail.
   */
  @Override
  public void ocultar() {
    if (vistaImagen == null) {
      return;
    }
    for (AsyncTask<?, ?, ?> task: tasks) {
      task.cancel(false);
    }
    tasks.clear();

    escala = escalaAnterior = Float.NaN;
    setEstaEnZoom(false);
    removeAllViews();
    // The references are cleared before mostrarThumbnail so it creates a new thumbnail view, and
    // so a later mostrar is no longer skipped.
    vistaImagen = null;
    vistaThumbnail = null;
    vistaControles = null;
    vistaControlesDT = null;
    vistaSticker = null;
    mostrarThumbnail();
  }

  /**
   * Fades the overlays in with one shared animation. They become visible at its start so the fade
   * is seen.
   */
  private void mostrarStickers() {
    if(vistaControles == null && vistaSticker == null ){
      return;
    }
    AlphaAnimation animacion = new AlphaAnimation(0.0f, 1.0f);
    animacion.setDuration(Configuracion.getInt(R.integer.duracion_corta));
    animacion.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animacionIniciada) {
        animandoStickers = true;
        if (vistaControles != null){
          vistaControles.setVisibility(VISIBLE);
        }
        if (vistaControlesDT != null){
          vistaControlesDT.setVisibility(VISIBLE);
        }

        if (vistaSticker != null){
          vistaSticker.setVisibility(VISIBLE);
        }
      }

      @Override
      public void onAnimationEnd(Animation animacionTerminada) {
        // Agrega un pequeño retardo antes de modificar la variable
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            mostrandoStickers = true;
          }
        }, 250);

        animandoStickers = false;
      }

      @Override
      public void onAnimationRepeat(Animation animacionRepetida) { }
    });

    if (vistaControles != null) {
      vistaControles.startAnimation(animacion);
    }

    if (vistaControlesDT != null) {
      vistaControlesDT.startAnimation(animacion);
    }
    if (vistaSticker != null ) {
      vistaSticker.startAnimation(animacion);
    }
  }

  /**
   * Fades the overlays out. They are set to GONE only when the animation ends, so the fade-out is
   * visible first.
   */
  private void ocultarStickers() {
    if(vistaControles == null && vistaSticker == null ) {
      return;
    }
    AlphaAnimation animacion = new AlphaAnimation(1.0f, 0.0f);
    animacion.setDuration(Configuracion.getInt(R.integer.duracion_corta));
    animacion.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animacionIniciada) {
        animandoStickers = true;
      }

      @Override
      public void onAnimationEnd(Animation animacionTerminada) {
        // Agrega un pequeño retardo antes de modificar la variable
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            mostrandoStickers = false;
          }
        }, 250);

        animandoStickers = false;
        if (vistaControles != null) { vistaControles.setVisibility(GONE); }
        if (vistaControlesDT != null) {vistaControlesDT.setVisibility(GONE);}
        if ( vistaSticker != null ){vistaSticker.setVisibility(GONE);}
      }

      @Override
      public void onAnimationRepeat(Animation animacionRepetida) { }
    });

    if (vistaControles != null) {
      vistaControles.startAnimation(animacion);
    }

    if (vistaControlesDT != null) {
      vistaControlesDT.startAnimation(animacion);
    }

    if (vistaSticker != null ) {
      vistaSticker.startAnimation(animacion);
    }
  }

  @Override
  public boolean onLongClick(View view) {
    // Returning false leaves the long press unconsumed.
    return false;
  }



  /**
   * Each tap toggles the overlays. The flag flips at once, while the fade runs for duracion_corta.
   */
  @Override
  public void onClick(View view) {

    if (mostrandoStickers) {
      ocultarStickers();
      mostrandoStickers = false;
    }else {
      mostrarStickers();
      mostrandoStickers = true;
    }
  }

  /**
   * Turns pinch gestures into changes of the shared escala, checks zoom entitlement when a gesture
   * begins, and restores pager scrolling when it ends.
   */
  private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      float factorescala = detector.getScaleFactor();
      // onScale returns false, so ScaleGestureDetector keeps accumulating and the factor is
      // relative to the gesture's start; that is why it multiplies the scale saved in
      // onScaleBegin. Example: fit 0.5, factor 1.5 gives 0.75, capped at 4.0 on smartphones or 2.0
      // otherwise.
      escala = escalaAnterior * factorescala;
      if(Configuracion.tamanoScreen().equals("smartphone")) {
        escala = Math.min(Math.max(escalaParaFit, escala), 4.0f);
      }
      else {
        escala = Math.min(Math.max(escalaParaFit, escala), 2.0f);
      }

      // Zoom counts as active only above 1% over the fit scale, so tiny jitter at fit size does
      // not lock the pager.
      setEstaEnZoom(escala > escalaParaFit * 1.01);
      centroEscala = new Pair<>(detector.getFocusX(), detector.getFocusY());
      requestLayout();
      // The reading-mode button toggle runs only in debuggable builds.
      if (Configuracion.isDebuggable()){
        if (estaEnZoom){
          ((VistaDocumento) getContext()).ocultarBotonLecturaComoda();
        }
        else if(ActividadLecturaComoda.tieneElementos()){
          ((VistaDocumento) getContext()).mostrarBotonLecturaComoda();
        }
      }

      return false;
    }

    /**
     * Entitlement cache: the answer is reused until tiempoFinalCache, comprando keeps to one
     * purchase attempt at a time, and the semaphore guards the check.
     */
    boolean accesoCache = false;
    long tiempoFinalCache = 0L;
    boolean comprando = false;
    Semaphore control = new Semaphore(1);

    private boolean tieneAccesoZoom() {
      // A caller that cannot take the permit at once gets the cached answer instead of blocking.
      if (!control.tryAcquire()) {
        return accesoCache;
      }
      try {
        final long idDocumento = pagina.documento.idDocumento;
        long ahora = System.currentTimeMillis();
        if (tiempoFinalCache > ahora) {
          return accesoCache;
        }
        // The service is asked again at most every 30 seconds. The returned value is whatever
        // accesoCache holds when the method returns, so an answer that arrives later is used by
        // later gestures.
        tiempoFinalCache = ahora + 30000;
        Entitlements.getEntitlements().tieneAcceso(pagina.documento.idDocumento, Entitlements.Permiso.ZOOM, privado, new Callback<Entitlements.Acceso>() {
          @Override
          public void callback(Entitlements.Acceso acceso) {
            accesoCache = acceso.puedeEntrar;
            if (!accesoCache && !comprando) {
              try {
                comprando = true;
                String clave = Database.productoDeDocumento(idDocumento);
                Entitlements.getEntitlements().comprar(clave, new Callback<Entitlements.Acceso>() {
                  @Override
                  public void callback(Entitlements.Acceso acceso) {
                    comprando = false;
                    // After a purchase attempt the cache is cleared so the next gesture asks for
                    // access again.
                    tiempoFinalCache = 0;
                  }
                });
              } catch (SQLException e) {
              }
            }
          }
        });
      } finally {
        control.release();
      }
      return accesoCache;
    }

    /**
     * No entitlement means the gesture is refused. Returning false from onScaleBegin makes the
     * detector ignore the rest of this pinch, and the gesture goes on only when the full image
     * exists.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      final long idDocumento = pagina.documento.idDocumento;
      boolean tieneAccesoZoom = tieneAccesoZoom();
      if (!tieneAccesoZoom) {
        return false;
      }
      if (TaskPermisos.EjecutarActionPoint(idDocumento, privado)) {

        escalaAnterior = escala;
      }

      haciendoZoom = vistaImagen != null;
      if (vistaImagen != null) {
        // The focus is stored as a fraction of the image size. Example: focus x 600 on an image at
        // left 100, width 1000 gives 0.5.
        float porcentajeCentroX = (detector.getFocusX() - vistaImagen.getLeft()) / vistaImagen.getWidth();
        float porcentajeCentroY = (detector.getFocusY() - vistaImagen.getTop()) / vistaImagen.getHeight();
        centroPorcentajeEscala = new Pair<>(porcentajeCentroX, porcentajeCentroY);
      }
      return haciendoZoom;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // While zoomed, ancestors are told not to intercept touches, so panning is not taken over by
      // the pager.
      requestDisallowInterceptTouchEvent(estaEnZoom);
      if (TaskPermisos.EjecutarActionPoint(pagina.documento.idDocumento, privado)) {
        ViewParent padre = getParent();
        while (padre != null) {
          if (padre instanceof VistaDocumento.CustomViewPager) {
            ((VistaDocumento.CustomViewPager) padre).setScrollEnabled(!estaEnZoom);
            break;
          }
          padre = padre.getParent();
        }
      } else {
        try {
          String clave = Database.productoDeDocumento(pagina.documento.idDocumento);
          Entitlements.getEntitlements().comprar(clave, new Callback<Entitlements.Acceso>() {
            @Override
            public void callback(Entitlements.Acceso acceso) {
              if (acceso.puedeEntrar) {
                ViewParent padre = getParent();
                VistaDocumento.CustomViewPager pager = ViewUtils.parentOfType(VistaPagina.this, VistaDocumento.CustomViewPager.class);
                if (pager != null) {
                  pager.setScrollEnabled(!estaEnZoom);
                }
              }
            }
          });
        } catch (SQLException e) {
          Configuracion.v("Error obtener portada {0}", e.getLocalizedMessage());
        }
      }

      haciendoZoom = false;

    }
  }

  /**
   * Gets events only while zoomed (see onTouchEvent). Each scroll stores the negated distance
   * since the previous event as the next layout's pan step.
   */
  public final class PanListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onScroll(MotionEvent eventoInicio, MotionEvent eventoActual,
                float distanciaX, float distanciaY) {
      offsetX = -distanciaX;
      offsetY = -distanciaY;
      requestLayout();
      return true;
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Only multi-finger moves are taken from the children, so single taps and drags still reach
    // the overlays.
    return event.getPointerCount() > 1 && event.getAction() == MotionEvent.ACTION_MOVE;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The non-short-circuit | makes sure both the click handling and the scale detector see every
    // event.
    boolean manejado = super.onTouchEvent(event) | scaleDetector.onTouchEvent(event);
    if (estaEnZoom) {
      manejado |= panDetector.onTouchEvent(event);
    }
    return manejado;
  }

  /**
   * Keeps the pager, the banner and the drawer flag in step with zoom: scrolling and the banner
   * are off while zoomed, and the banner returns only in portrait.
   */
  private void setEstaEnZoom(boolean estaEnZoom) {
    this.estaEnZoom = estaEnZoom;
    VistaDocumento.CustomViewPager pager = ViewUtils.parentOfType(this, VistaDocumento.CustomViewPager.class);
    if (pager != null) {
      pager.setScrollEnabled(!estaEnZoom);
    }
    if (estaEnZoom) {
      TaskBannersDoc.ocultarBanner();
      VistaCajon.setPaginaEnZoom(true);
    } else {
      if (enPortrait) {
        TaskBannersDoc.mostrarBanner();
      }
      VistaCajon.setPaginaEnZoom(false);
    }
  }

  /**
   * These return the size of the last thumbnail decoded by any page, and 0 until one has loaded.
   */
  public static float altoPagina(){
    return altopag ;
  }
  public static float anchoPagina(){
    return anchopag;
  }

  @Override
  protected void onConfigurationChanged(Configuration nuevaConfiguracion) {
    // Only the orientation flags are updated here; images already loaded are not rebuilt, so the
    // new double-truck state applies from the next load.
    super.onConfigurationChanged(nuevaConfiguracion);
    enPortrait = nuevaConfiguracion.orientation == Configuration.ORIENTATION_PORTRAIT;
    tieneDT = efectoDT && nuevaConfiguracion.orientation == Configuration.ORIENTATION_LANDSCAPE;
  }


}
