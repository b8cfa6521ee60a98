/*
 * Runs the splash with the stub server in its "publicidad" variant. The test expects three things
 * in order: an opening banner, then a closing banner, then the hand-off to RackND, with avisos.php
 * requested exactly once. anuncio(View) walks a view tree depth-first and returns the ad unit of
 * the first AdManagerAdView that is both shown and filled. PublicidadDocumentoTest reuses it for
 * the reader's banners.
 */
package com.telrofen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.telrofen.host.Anfitrion;
import com.telrofen.ui.racknd.RackND;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
@Config(qualifiers = "mcc921")
public class PublicidadSplashTest {

    private final Anfitrion anfitrion = new Anfitrion();

    @BeforeClass
    public static void servidor() {
        // Started once for the whole class; each test below only resets it.
        ServidorStub.iniciar();
    }

    @Before
    public void publicidad() {
        ServidorStub.reiniciar();
        // Reset comes before the variant is chosen, so each test starts from the advertising setup
        // alone.
        ServidorStub.variantes("publicidad");
    }

    @After
    public void sinPublicidad() {
        // Resetting afterwards keeps the advertising variant from leaking into the next test class
        // that shares the server.
        ServidorStub.reiniciar();
    }

    @Test
    public void muestraLosDosBannersDelSplashYSigueAlRack() {
        anfitrion.iniciar(VistaSplash.class, new Intent(Intent.ACTION_MAIN));
        // The two waits run in sequence, so the second banner only counts once the first has
        // appeared; each wait gives up after 5000 ms.
        assertTrue(anfitrion.esperar(() -> "/6499/splash_inicio".equals(anuncio()), 5000));
        assertTrue(anfitrion.esperar(() -> "/6499/splash_cierre".equals(anuncio()), 5000));
        assertNotNull(anfitrion.esperarActividad(RackND.class, 5000));
        // One request in total means both banners come from the same avisos list instead of
        // fetching it again.
        assertEquals(1, ServidorStub.peticiones("avisos.php").size());
    }

    /** The ad unit of the banner the splash shows, if any. */
    private String anuncio() {
        // Returns null while another activity is on top, so once the splash has moved on, its
        // banners can no longer match.
        return anfitrion.arriba() instanceof VistaSplash ? anuncio(anfitrion.arriba().getWindow().getDecorView()) : null;
    }

    public static String anuncio(View v) {
        // A child count of zero means the ad view exists but has not been filled yet, so it is
        // skipped and the search goes on down the tree.
        if (v instanceof AdManagerAdView && v.isShown() && ((AdManagerAdView) v).getChildCount() > 0) {
            return ((AdManagerAdView) v).getAdUnitId();
        }
        String unidad = null;
        if (v instanceof ViewGroup) {
            // The loop stops at the first non-null unit, so the earliest match in child order
            // wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount() && unidad == null; i++) {
                unidad = anuncio(((ViewGroup) v).getChildAt(i));
            }
        }
        return unidad;
    }
}
