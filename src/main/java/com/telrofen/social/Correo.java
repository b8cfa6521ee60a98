/*
 * Sends through an email app the user picks, not through a fixed package. share skips the package
 * lookup and wraps makeIntent's result in a chooser, while customizeIntent turns it into a mailto:
 * ACTION_SENDTO carrying an HTML invitation. shareTapOnText builds its own mail intent from HTML
 * fragments of a text passage, with no page image.
 */
package com.telrofen.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;

import java.io.IOException;

public class Correo extends CompartirBase {
    public Correo(Activity activity, Pagina pagina) {
        super(activity, pagina);
    }

    @Override
    protected String labelCompartiendo() {
        return Configuracion.getString(R.string.social_correo);
    }

    @Override
    protected void customizeIntent(Intent intentCompartir) throws IOException {
        // The message is the "reading" string, the app name, a period, two HTML breaks, then the
        // store label and the store URL for Configuracion.packageName(). Html.fromHtml turns it
        // into styled text that replaces the share message set in makeIntent.
        String nombreTalleres = Configuracion.app_name() + ".<br /><br />";
        String playStore = Configuracion.getString(R.string.social_play_store) + String.format(" https://play.google.com/store/apps/details?id=%s", Configuracion.packageName());
        String mensaje = Configuracion.getString(R.string.social_estoy_leyendo) + " " + nombreTalleres + playStore;

        intentCompartir.setAction(Intent.ACTION_SENDTO);
        intentCompartir.setType("text/html");
        intentCompartir.setData(Uri.parse("mailto:"));
        intentCompartir.putExtra(Intent.EXTRA_SUBJECT, Configuracion.app_name() + " App");
        intentCompartir.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mensaje));
    }

    @Override
    public void share() {
        try {
            Intent intentCompartir = makeIntent();

            startIntent(Intent.createChooser(intentCompartir, Configuracion.getString(R.string.social_seleccionar)));
        } catch (Exception e) {
            Configuracion.e(e);
        }
    }

    /**
     * Rows come out in the order encabezado, titulo, subtitulo2, subtitulo1, texto, and each is
     * skipped when null. With every argument null, the body is an empty table. Values are appended
     * unescaped, so they may carry their own HTML.
     */
    public void shareTapOnText(String titulo, String encabezado, String subtitulo1, String subtitulo2, String texto) {
        try {
            StringBuilder mensaje = new StringBuilder("<table>");
            if (encabezado != null) {
                mensaje.append("<tr><td style=\"font-size:20px\">").append(encabezado).append("<br /><br /></td></tr>");
            }

            if (titulo != null) {
                mensaje.append("<tr><td style=\"font-size:24px\">").append(titulo).append("<br /><br /></td></tr>");
            }
            if (subtitulo2 != null) {
                mensaje.append("<tr><td style=\"font-size:18px\"><b>").append(subtitulo2).append("</b><br /><br /></td></tr>");
            }

            if (subtitulo1 != null) {
                mensaje.append("<tr><td style=\"color:#808080; font-size:12px\">").append(subtitulo1).append("<br /><br /></td></tr>");
            }

            if (texto != null) {
                mensaje.append("<tr><td>").append(texto).append("</td></tr>");
            }
            mensaje.append("</table>");

            Intent intentCompartir = new Intent(android.content.Intent.ACTION_SENDTO);
            intentCompartir.setType("text/html");
            intentCompartir.setData(Uri.parse("mailto:"));
            // The subject is plain text, so named entities in the title become characters first. A
            // null title leaves the subject extra null.
            intentCompartir.putExtra(android.content.Intent.EXTRA_SUBJECT, titulo != null ? replaceText(titulo) : null);
            intentCompartir.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mensaje.toString()));

            startIntent(Intent.createChooser(intentCompartir, Configuracion.getString(R.string.social_seleccionar)));
        } catch (Exception e) {
            Configuracion.e(e);
        }
    }

    /**
     * Handles only the listed entities, each replaced everywhere in one pass, and leaves any other
     * entity as it is.
     */
    public String replaceText(String text) {

        return text.replace("&aacute;", "á").replace("&eacute;", "é").replace("&iacute;", "í").replace("&oacute;", "ó").replace("&uacute;", "ú").replace("&Ntilde;", "Ñ").replace("&ntilde;", "ñ")
                .replace("&#8220;", "“").replace("&#8221;", "”")
                .replace("&iexcl;", "¡").replace("&iquest;", "¿")
                .replace("&cent;", "¢").replace("&pound;", "£").replace("&reg;", "®").replace("&yen;", "¥").replace("&copy;", "©").replace("&ordf;", "ª");
    }

    @Override
    protected String categoriaEvento() {
        return "Correo";
    }

    @Override
    protected String nombreEvento() {
        return "correo";
    }

    /**
     * Returns an empty string because this class's share never looks up a package.
     */
    @Override
    protected String packageName() {
        return "";
    }

    @Override
    protected String mensajeInstalacion() {
        return "";
    }
}
