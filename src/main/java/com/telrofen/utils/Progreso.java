/*
 * Immutable snapshot of a task's progress; the percentage is stored as given, not derived from
 * progreso and total.
 */
package com.telrofen.utils;

public final class Progreso {
    private final float porcentage;
    private final int total;
    private final int progreso;

    public Progreso(float porcentage, int total, int progreso) {
        this.porcentage = porcentage;
        this.total = total;
        this.progreso = progreso;
    }

    public float getPorcentage() {
        return porcentage;
    }

    public int getTotal() {
        return total;
    }

    public int getProgreso() {
        return progreso;
    }

    public boolean terminado() {
        // A total of 0 counts as finished from the start.
        return progreso >= total;
    }
}
