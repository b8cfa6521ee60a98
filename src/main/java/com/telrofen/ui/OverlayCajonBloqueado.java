/*
 * Covers a locked drawer with a layout inflated from a resource, showing an optional title and a
 * purchase button. Tapping the button looks up the product tied to the document, then asks the
 * entitlements service to buy it. The overlay hides itself only when the callback reports that
 * access was granted.
 */
package com.telrofen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.nativo.R;
import com.telrofen.utils.Callback;

import java.sql.SQLException;

public class OverlayCajonBloqueado extends FrameLayout {

    private final Documento documento;
    private String titulo;

    public OverlayCajonBloqueado(Context context, Documento documento, String titulo) {
        super(context);
        this.documento = documento;
        // May be null, in which case the layout's own text is left as it is.
        this.titulo = titulo;
        init();
    }

    private void init() {
        // Attaching to this (true) makes the inflated views children of the overlay, so the
        // findViewById calls below can find them.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.overlay_cajon_bloqueado, this, true);
        if( titulo != null ) {
            TextView mensaje = findViewById(R.id.overlay_texto);
            mensaje.setText(titulo);
        }
        view.findViewById(R.id.boton_opciones_compra).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The product is looked up on each tap, so it is read from the database at
                    // that moment rather than cached.
                    final String producto = Database.productoDeDocumento(documento.getId());
                    Entitlements.getEntitlements().comprar(producto, new Callback<Entitlements.Acceso>() {
                        @Override
                        public void callback(Entitlements.Acceso acceso) {
                            // Any other answer leaves the overlay visible, so the user can tap
                            // again.
                            if( acceso.puedeEntrar ) {
                                //el cajon ya esta desbloqueado
                                setVisibility(GONE);
                            }
                        }
                    });
                } catch (SQLException e) {
                    // On a database error the failure is only logged and the overlay stays in
                    // place.
                    Configuracion.e("No se puede obtener producto de documento");
                }
            }
        });
    }
}
