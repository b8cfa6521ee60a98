/*
 * Shares a page's image through another installed app: makeIntent builds an ACTION_SEND intent
 * whose stream is a FileProvider URI to a JPEG copy of the page, then share looks for an activity
 * in the subclass's target package and launches it. Subclasses supply the package, toast label,
 * analytics names and missing-app message, and may alter the intent in customizeIntent. The JPEGs
 * live in one external folder that is emptied whenever a new file must be written. If no matching
 * activity exists, a dialog offers the store listing instead.
 */
package com.telrofen.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class CompartirBase {
    private final Activity context;
    private final Pagina pagina;

    protected CompartirBase(Activity context, Pagina pagina) {
        this.context = context;
        this.pagina = pagina;
    }

    /**
     * Calls uriParaArchivo, so the JPEG is written or reused before any app check. customizeIntent
     * runs last, so a subclass's type or action replaces these defaults. The read flag lets the
     * receiving app open the content URI.
     */
    protected Intent makeIntent() throws IOException {
        String mensajeCompartir = Configuracion.mensajeCompartir();

        Intent intentCompartir = new Intent(android.content.Intent.ACTION_SEND);
        intentCompartir.setType("image/jpeg");
        intentCompartir.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intentCompartir.putExtra(android.content.Intent.EXTRA_SUBJECT, mensajeCompartir);
        intentCompartir.putExtra(android.content.Intent.EXTRA_TEXT, mensajeCompartir);

        intentCompartir.putExtra(android.content.Intent.EXTRA_STREAM, uriParaArchivo());

        customizeIntent(intentCompartir);

        return intentCompartir;
    }

    /**
     * Any failure, including IO errors while writing the image, is only logged through
     * Configuracion.e, and the user sees nothing.
     */
    public void share() {
        try {
            Intent intentCompartir = makeIntent();

            // getResolveInfo also pins the intent to the matched activity, so startIntent opens
            // that app directly with no chooser.
            ResolveInfo resolveInfo = getResolveInfo(intentCompartir, packageName());

            if (resolveInfo != null)
                startIntent(intentCompartir);
            else
                alertaAppNoInstalada(mensajeInstalacion(), packageName());
        } catch (Exception e) {
            Configuracion.e(e);
        }
    }

    protected void startIntent(Intent intentCompartir) {
        // The label is appended straight after the resource text with no separator.
        String mensaje = Configuracion.getString(R.string.social_compartiendo) + labelCompartiendo();
        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();

        context.startActivity(intentCompartir);

        // The share message is the event label, and the value is always 0.
        Analytics.evento(categoriaEvento(), nombreEvento(), Configuracion.mensajeCompartir(), 0L);
    }

    protected abstract String labelCompartiendo();
    protected abstract String categoriaEvento();
    protected abstract String nombreEvento();
    protected abstract String packageName();
    protected abstract String mensajeInstalacion();

    protected void customizeIntent(Intent intentCompartir) throws IOException {

    }

    protected Uri uriParaArchivo() throws IOException {
        File file = generarArchivoImagen();

        // The authority must match a FileProvider declared for this app, and getUriForFile rejects
        // files outside that provider's configured paths.
        String authority = context.getApplication().getPackageName() + ".sharing.provider";
        return FileProvider.getUriForFile(context, authority, file);
    }

    protected File generarArchivoImagen() throws IOException {
        // The name is the processed app name with every character outside ASCII letters and digits
        // removed, plus the page id. For a processed name "Mi Revista" and idPagina 12, this gives
        // MiRevista_12.jpg.
        File file = FileUtils.getFile(pathCompartidos(), Configuracion.caracteresEspeciales(Configuracion.app_name()).replaceAll("[\\P{Alnum}]", "") + "_" + (pagina.idPagina) + ".jpg");
        // An existing file for this page is reused as is. Otherwise the folder is emptied first,
        // which removes images of earlier pages.
        if (!file.exists()) {
            limpiarCompartidos();

            Bitmap imagen = BitmapFactory.decodeFile(pagina.pathPagina().getAbsolutePath());

            // If the page image cannot be decoded, nothing is written, but the same File is still
            // returned.
            if (imagen != null) {
                OutputStream outputStream = IOUtils.buffer(FileUtils.openOutputStream(file));
                // The image is re-encoded at JPEG quality 80 whatever the source format.
                imagen.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                outputStream.flush();
                outputStream.close();
                imagen.recycle();
            }

            System.gc();
            Runtime.getRuntime().gc();
        }
        return file;
    }

    protected ResolveInfo getResolveInfo(Intent intentCompartir, String packageName) {
        //  Get a list of all the applications that we can possibly use to share an image.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intentCompartir, PackageManager.MATCH_DEFAULT_ONLY);

        //  Go through each of the applications and find the one that we want to use.
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String activityName = resolveInfo.activityInfo.name;
            // The first activity that matches wins. Matching uses contains on the package name and
            // skips activities whose class names contain Profile or DMActivity.
            if (resolveInfo.activityInfo.packageName.contains(packageName) && !activityName.contains("Profile") && !activityName.contains("DMActivity")) {
                intentCompartir.setClassName(packageName, activityName);
                return resolveInfo;
            }
        }
        return null;
    }

    protected void alertaAppNoInstalada(String mensaje, final String packageName) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(Configuracion.getString(R.string.alerta))
                .setMessage(mensaje)
                .setCancelable(false)
                .setPositiveButton(Configuracion.getString(R.string.social_play_store), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The market: URI opens the store app's listing for the package. If no app
                        // handles it, the exception is only logged.
                        Uri uri = Uri.parse("market://details?id=" + packageName);
                        Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(goMarket);
                        } catch (ActivityNotFoundException e) {
                            Configuracion.e(e);
                        }
                    }
                })
                .setNegativeButton(Configuracion.getString(R.string.salir), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static File pathCompartidos() {
        return FileUtils.getFile(Almacenamiento.memoriaExterna(), "compartidos");
    }

    private static void limpiarCompartidos() {
        File pathCompartidos = pathCompartidos();
        try {
            // forceMkdir creates the folder if it is missing. A failure here is logged and image
            // generation still goes on.
            FileUtils.forceMkdir(pathCompartidos);
            FileUtils.cleanDirectory(pathCompartidos);
        } catch (Exception e) {
            Configuracion.e(e, "No se pudieron borrar archivos de paginas compartidas");
        }
    }
}
