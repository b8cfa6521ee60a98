/*
 * Base AsyncTask that holds its Activity only through a WeakReference, so subclasses must handle
 * get() returning null once the Activity is gone.
 */
package com.telrofen.utils;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class TaskConActividad<A extends Activity, Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {
    protected final WeakReference<A> actividad;

    public TaskConActividad(A actividad){
        this.actividad = new WeakReference<>(actividad);
    }
}
