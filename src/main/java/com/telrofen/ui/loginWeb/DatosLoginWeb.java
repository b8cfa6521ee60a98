/*
 * Keeps the web login state in preferences through Configuracion: a career level, first and last
 * names, and a login timestamp. A user counts as logged in only when a career level other than the
 * sentinel is stored and fewer than seven days have passed since that timestamp. Logout resets the
 * level and the timestamp, but leaves the names stored.
 */
package com.telrofen.ui.loginWeb;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class DatosLoginWeb {

    public static final Duration DURACION_SESION = Duration.standardDays(7);
    /**
     * Sentinel career level, also used as the default when none is stored.
     */
    public static final int NOT_LOGGED_IN_CAREER = -1;

    public static void guardarDatosLogin(int careerLevel, String firstName, String lastName) {
        Configuracion.setPreferenciaInt(R.string.login_web_career_level, careerLevel);
        Configuracion.setPreferenciaString(R.string.login_web_first_name, firstName);
        Configuracion.setPreferenciaString(R.string.login_web_last_name, lastName);
        // The timestamp is taken on each save, so every new login restarts the seven-day window.
        Configuracion.setPreferenciaLong(R.string.login_web_fecha, System.currentTimeMillis());
    }

    /**
     * @return Si se debe usar DialogoLoginWeb
     */
    public static boolean usaDialogLoginWeb() {
        // True only for one specific id returned by Configuracion.getIdRevista.
        return 1008 == Configuracion.getIdRevista();
    }

    public static void logout() {
        Configuracion.setPreferenciaInt(R.string.login_web_career_level, NOT_LOGGED_IN_CAREER);
        // Setting the timestamp to 0 makes the session end at epoch plus seven days, which is
        // already past. The session therefore expires even if a level were stored again without a
        // new timestamp.
        Configuracion.setPreferenciaLong(R.string.login_web_fecha, 0);
    }

    /**
     * @return Ha hecho login hace menos de DURACION_SESION?
     */
    public static boolean isLoggedIn() {
        boolean isLoggedIn = getCareerLevel() != NOT_LOGGED_IN_CAREER;
        boolean isSesionVigente = isSesionVigente();
        return isLoggedIn && isSesionVigente;
    }

    private static boolean isSesionVigente() {
        // Adds the duration once. For example, a login stored at time T stays valid until T plus
        // seven days.
        Instant finSesion = getFechaInicioSesion().withDurationAdded(DURACION_SESION, 1);
        return finSesion.isAfterNow();
    }

    public static Instant getFechaInicioSesion() {
        return Instant.ofEpochMilli( Configuracion.getPreferenciaLong(R.string.login_web_fecha, 0) );
    }

    public static int getCareerLevel() {
        return Configuracion.getPreferenciaInt(R.string.login_web_career_level, NOT_LOGGED_IN_CAREER);
    }

    public static String getFirstName() {
        return Configuracion.getPreferenciaString(R.string.login_web_first_name, "");
    }

    public static String getLastName() {
        return Configuracion.getPreferenciaString(R.string.login_web_last_name, "");
    }
}
