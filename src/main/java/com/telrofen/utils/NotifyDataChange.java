/*
 * A process-wide publish/subscribe hub keyed by channel name. Each name maps to a MiObservable
 * that is created on the first addObserver and dropped by removeObserver once its last observer is
 * gone. Runnables, Callbacks and plain Observers are wrapped in adapters that hold only weak
 * references, so registering does not keep a listener alive. postNotification delivers the data to
 * every observer of the name on the main thread: inline when the caller is already there, and
 * posted through the main-looper Handler otherwise.
 */
package com.telrofen.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class NotifyDataChange {
    private static final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * A name has an entry only while an observer is registered under it; postNotification for an
     * unknown name does nothing.
     */
    private static HashMap<String, MiObservable> observables = new HashMap<>();

    public static final String INVENTARIO = "INVENTARIO";
    public static final String CAMBIO_MULTIRACK = "CAMBIO_MULTIRACK";
    public static final String GOTO_PAGE = "GOTO_PAGE";
    public static final String PORTADA_SELECCIONADA = "PORTADA_SELECCIONADA";

    private NotifyDataChange() {
    }

    public static void addObserver(String name, Observer observer) {
        MiObservable ov = observables.get(name);
        if (ov == null) {
            ov = new MiObservable();
            observables.put(name, ov);
        }
        // The adapters already hold weak references, so only a plain Observer gets wrapped;
        // java.util.Observable skips an observer equal to one already registered, so adding the
        // same Runnable twice registers it once.
        if (observer instanceof ObservadorCallback
                || observer instanceof ObservadorRunnable) {
            ov.addObserver(observer);
        } else {
            ov.addObserver(new ObserverObserver(observer));
        }
    }

    public static void addObserver(String name, Runnable callback) {
        if (callback != null) {
            NotifyDataChange.addObserver(name, new ObservadorRunnable(callback));
        }
    }

    public static void addObserver(String name, Callback<? super Object> callback) {
        if (callback != null) {
            NotifyDataChange.addObserver(name, new ObservadorCallback(callback));
        }
    }

    public static void removeObserver(String name, Observer observer) {
        Observable ob = observables.get(name);
        if (ob != null) {
            // A fresh ObserverObserver matches the registered one because its equals compares the
            // wrapped observers, not the wrappers.
            ob.deleteObserver(observer instanceof ObservadorCallback || observer instanceof ObservadorRunnable
                    ? observer : new ObserverObserver(observer));
            if (ob.countObservers() <= 0) {
                observables.remove(name);
            }
        }
    }

    public static void postNotification(String name, final Object data) {
        final MiObservable ob = observables.get(name);
        if (ob != null) {
            // Off the main thread the notification is queued, so the caller returns before
            // observers run; on the main thread observers run before this method returns.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ob.notifyObservers(data);
                    }
                });
            } else {
                ob.notifyObservers(data);
            }
        }
    }

    private static class MiObservable extends Observable {
        @Override
        public void notifyObservers(Object data) {
            // java.util.Observable notifies only when its changed flag is set, so every call sets
            // it first; without this, notifyObservers would do nothing.
            setChanged();
            super.notifyObservers(data);
        }
    }

    private static class ObserverObserver implements Observer {
        private WeakReference<Observer> accion;

        public ObserverObserver(Observer accion) {
            this.accion = new WeakReference<>(accion);
        }

        @Override
        public void update(Observable observable, Object data) {
            // Once the observer has been garbage collected, the wrapper stays registered but does
            // nothing.
            if (accion.get() != null) {
                accion.get().update(observable, data);
            }
        }

        @Override
        public boolean equals(Object object) {
            boolean ret = false;
            if (object != null) {
                boolean esObserverObserver = object instanceof ObserverObserver;
                if (esObserverObserver) {
                    Observer observer = ((ObserverObserver) object).accion.get();
                    // Equal only when the other wrapper still holds an observer that equals this
                    // one's; a collected referent makes the wrappers unequal.
                    if (esObserverObserver
                            && observer != null
                            && observer.equals(accion.get())) {
                        ret = true;
                    }
                }
            }
            return ret;
        }
    }

    private static class ObservadorCallback implements Observer {
        private WeakReference<Callback<? super Object>> accion;

        public ObservadorCallback(Callback<? super Object> accion) {
            this.accion = new WeakReference<>(accion);
        }

        @Override
        public void update(Observable observable, Object data) {
            if (accion.get() != null) {
                accion.get().callback(data);
            }
        }
    }

    private static class ObservadorRunnable implements Observer {
        private WeakReference<Runnable> accion = null;

        public ObservadorRunnable(Runnable accion) {
            this.accion = new WeakReference<>(accion);
        }

        @Override
        public void update(Observable observable, Object data) {
            if (accion.get() != null) {
                accion.get().run();
            }
        }

        @Override
        public boolean equals(Object object) {
            boolean ret = false;
            if (object instanceof ObservadorRunnable) {
                Runnable runnable = ((ObservadorRunnable) object).accion.get();
                // Two Runnable adapters are equal when they wrap equal Runnables, which lets
                // Observable detect duplicates and lets deleteObserver find the registration.
                ret = runnable != null && runnable.equals(accion.get());
            }
            return ret;
        }
    }
}
