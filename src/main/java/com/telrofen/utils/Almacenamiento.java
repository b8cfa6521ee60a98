/*
 * Answers storage questions for the app: how much space is free, which volume may be used, where
 * folders and document files live, and how to clear some of them. Free space comes from StatFs
 * block counts, returned in megabytes or bytes. tieneSuficiente checks volumes in the same order
 * that pathDocumento uses for new files: SD card, then external, then internal. Every folder
 * getter creates its directory through asegurarDirectorio before returning it.
 */
package com.telrofen.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.telrofen.Configuracion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Almacenamiento extends Environment {

    // region Espacio Disponible

    public static long internoDisponible() {
        // Measures the volume that holds the data directory as available blocks times block size,
        // so 262144 free blocks of 4096 bytes give 1073741824 bytes.
        final StatFs stat = new StatFs(getDataDirectory().getPath());
        long bloque, bloques;
        // The long getters exist only from JELLY_BEAN_MR2 on, so older releases use the int
        // versions, which are widened to long before the multiply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bloque = stat.getBlockSizeLong();
            bloques = stat.getAvailableBlocksLong();
        } else {
            bloque = stat.getBlockSize();
            bloques = stat.getAvailableBlocks();
        }
        // Integer division by 1048576 turns bytes into whole megabytes and drops the remainder:
        // 1073741824 bytes give 1024, and anything under one megabyte gives 0.
        return (bloque * bloques) / (1024 * 1024);
    }

    public static long internoDisponibleBytes() {
        final StatFs stat = new StatFs(getDataDirectory().getPath());
        long bloque, bloques;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bloque = stat.getBlockSizeLong();
            bloques = stat.getAvailableBlocksLong();
        } else {
            bloque = stat.getBlockSize();
            bloques = stat.getAvailableBlocks();
        }
        return bloque * bloques;
    }

    public static long externoDisponible() {
        final StatFs stat = new StatFs(getExternalStorageDirectory().getPath());
        long bloque, bloques;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bloque = stat.getBlockSizeLong();
            bloques = stat.getAvailableBlocksLong();
        } else {
            bloque = stat.getBlockSize();
            bloques = stat.getAvailableBlocks();
        }
        return (bloque * bloques) / (1024 * 1024);
    }

    public static long externoDisponibleBytes() {
        final StatFs stat = new StatFs(getExternalStorageDirectory().getPath());
        long bloque, bloques;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bloque = stat.getBlockSizeLong();
            bloques = stat.getAvailableBlocksLong();
        } else {
            bloque = stat.getBlockSize();
            bloques = stat.getAvailableBlocks();
        }
        return bloque * bloques;
    }

    public static long sdCardDisponible() {
        // Uses the first entry of directoriosSDCard; when that list is empty, get(0) throws
        // IndexOutOfBoundsException to the caller, so check tieneMemoriaSDCard first.
        final StatFs stat = new StatFs(directoriosSDCard().get(0).getPath());
        long bloque, bloques;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bloque = stat.getBlockSizeLong();
            bloques = stat.getAvailableBlocksLong();
        } else {
            bloque = stat.getBlockSize();
            bloques = stat.getAvailableBlocks();
        }
        return (bloque * bloques) / (1024 * 1024);
    }

    public static long sdCardDisponibleBytes() {
        final StatFs stat = new StatFs(directoriosSDCard().get(0).getPath());
        long bloque, bloques;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bloque = stat.getBlockSizeLong();
            bloques = stat.getAvailableBlocksLong();
        } else {
            bloque = stat.getBlockSize();
            bloques = stat.getAvailableBlocks();
        }
        return bloque * bloques;
    }

    /**
     * Checks only one volume, the first one available: SD card, then external, then internal. The
     * test is strict, so exactly 500 free megabytes already counts as not enough.
     */
    public static boolean tieneSuficiente() {

        boolean espacio = true;

        if (tieneMemoriaSDCard()) {
            if (sdCardDisponible() <= recomendado()) {
                espacio = false;
            }

        } else if (tieneMemoriaExterna()) {
            if (externoDisponible() <= recomendado()) {
                espacio = false;
            }

        } else {
            if (internoDisponible() <= recomendado()) {
                espacio = false;
            }

        }

        return espacio;
    }

    public static long minimo() {
        return 200l;
    }

    public static long recomendado() {
        return 500l;
    }

    // endregion

    // region Preferencia

    public static boolean tieneMemoriaExterna() {
        String estadoAlmacenamiento = getExternalStorageState();

        // From Android M on, a mounted external volume counts only when the permission flag is
        // set; earlier releases go by the mounted state alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Configuracion.isPermisoDeAlmacenamiento()) {
            return Environment.MEDIA_MOUNTED.equals(estadoAlmacenamiento);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Configuracion.isPermisoDeAlmacenamiento()) {
            return false;

        } else {
            return Environment.MEDIA_MOUNTED.equals(estadoAlmacenamiento);

        }
    }

    public static boolean tieneMemoriaSDCard() {
        try {
            // The name check rejects the placeholder named "empty" that memoriaSDCard returns when
            // no SD directory can be resolved.
            boolean memoriaSDcard = (memoriaSDCard().canRead() && memoriaSDCard().canWrite() && memoriaSDCard().isDirectory()) && !memoriaSDCard().getName().equals("empty");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Configuracion.isPermisoDeAlmacenamiento()) {
                return memoriaSDcard;

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Configuracion.isPermisoDeAlmacenamiento()) {
                return false;

            } else {
                return memoriaSDcard;
            }
        } catch (NullPointerException e) {
            e.getMessage();
            return false;
        }
    }

    // endregion

    // region Path

    public static File memoriaInterna() {
        // App-private directory "pb88", created by getDir if absent; every internal path in this
        // class is built inside it.
        return Configuracion.appContext.getDir("pb88", Configuracion.appContext.MODE_PRIVATE);
    }

    /**
     * Appends Android/data/<package name> below base, giving the same layout under whichever root
     * is passed.
     */
    private static File pathDesdeBase(File base) {
        return FileUtils.getFile(base, // base
                "Android", // Nivel 1
                "data", // Nivel 2
                Configuracion.packageName()); // Nivel 3
    }

    public static File memoriaExterna() {
        // Envio Null para obtener el directorio raiz de Archivos
        File base = Configuracion.appContext.getExternalFilesDir(null);

        File fd = pathDesdeBase(base);
        asegurarDirectorio(fd);

        return fd;
    }

    public static File memoriaSDCard() {

        File fd = null;

        List<File> directorios = directoriosSDCard();

        try {
            File base = directorios.get(0).getAbsoluteFile();
            fd = pathDesdeBase(base);
            asegurarDirectorio(fd);

            return fd;

        } catch (NullPointerException | IndexOutOfBoundsException e) {
            e.getMessage();
            // Returns a relative placeholder named "empty", which tieneMemoriaSDCard recognises
            // and rejects.
            return new File("pb88", "empty");
        }
    }

    public static List<File> directoriosSDCard() {

        List<File> lista = new ArrayList<>();

        try {
            // Candidate SD roots come from environment variables as a colon-separated list;
            // EMULATED_STORAGE_TARGET is read only when SECONDARY_STORAGE is missing or empty.
            String sds = System.getenv("SECONDARY_STORAGE");

            if (sds == null || sds.length() == 0) {
                sds = System.getenv("EMULATED_STORAGE_TARGET");
            }

            if (sds == null)
                return lista;

            String[] dirs = sds.split(":");
            for (String dir : dirs) {
                // Entries containing usb in any of these three spellings are skipped, so USB
                // drives are never taken as SD cards.
                if (dir.contains("usb") || dir.contains("Usb") || dir.contains("USB")) {
                    continue;
                }

                try {
                    File dirFile = new File(dir);
                    // Keeps only readable directories with at least one entry; if listFiles
                    // returns null, the exception is caught for that entry and the loop goes on.
                    if (dirFile.canRead() && dirFile.isDirectory()
                            && (dirFile.listFiles().length) > 0) {
                        lista.add(dirFile);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

        } catch (Exception e) {
            Configuracion.e(e);

        }

        return lista;

    }

    /**
     * Checks in this order: an existing "doc-<id>" in internal storage, then "doc-<id>" in the
     * external folder, then a new hidden ".doc-<id>" on SD, external or internal storage. For id
     * 42, an existing internal doc-42 wins.
     */
    public static File pathDocumento(long idDoc) {

        String nombre = "doc-" + idDoc;

        File memInterna = FileUtils.getFile(memoriaInterna(), FilenameUtils.getName(nombre));

        if (!memInterna.exists()) {

            File memExterna = FileUtils.getFile(memoriaExterna(), FilenameUtils.getName(nombre));
            // This creates memExterna as a directory, so the check below is false and the
            // hidden-name branch is reached only when that creation fails.
            asegurarDirectorio(memExterna);

            if (!memExterna.exists()) {

                nombre = "." + nombre;
                File destino;

                // When Configuracion.debugEnEmulador() is true, SD and external storage are
                // skipped and internal storage is used.
                if (tieneMemoriaSDCard() && !Configuracion.debugEnEmulador()) {
                    destino = new File(memoriaSDCard(), nombre);

                } else if (tieneMemoriaExterna() && !Configuracion.debugEnEmulador()) {
                    destino = new File(memoriaExterna(), nombre);

                } else {
                    destino = new File(memoriaInterna(), nombre);
                }

                asegurarDirectorio(destino);
                return destino;

            }

            return memExterna;

        }

        return memInterna;

    }

    public static boolean existePathDocumento(long idDoc) {

        // Checks only the hidden ".doc-<id>" name on all three volumes, not the plain "doc-<id>"
        // name that pathDocumento also accepts.
        String nombre = "." + "doc-" + idDoc;

        File memInterna = FileUtils.getFile(memoriaInterna(), FilenameUtils.getName(nombre));
        File memExterna = FileUtils.getFile(memoriaExterna(), FilenameUtils.getName(nombre));
        File memSDCard = FileUtils.getFile(memoriaSDCard(), FilenameUtils.getName(nombre));

        if (!memInterna.exists() && !memExterna.exists() && !memSDCard.exists()) {
            return false;

        } else {
            return true;

        }

    }

    /**
     * Subfolder of the internal "pb88" directory, created on first request; the getters below
     * follow the same pattern with hidden names.
     */
    public static File pathPortadas() {
        File fd = new File(memoriaInterna(), "portadas");
        asegurarDirectorio(fd);

        return fd;
    }

    public static File pathMultirack() {
        File fd = new File(memoriaInterna(), ".multirack");
        asegurarDirectorio(fd);

        return fd;
    }


    public static File pathFiles() {
        File fd = new File(memoriaInterna(), ".several");
        asegurarDirectorio(fd);
        return fd;
    }

    public static File pathParametros() {
        File fd = new File(memoriaInterna(), ".params");
        asegurarDirectorio(fd);
        return fd;
    }

    public static File pathCache() {
        File fd = new File(memoriaInterna(), ".pathCache");
        asegurarDirectorio(fd);
        return fd;
    }

    // endregion

    // region Eliminacion

    public static void eliminarArchivosCompartir() {
        try {
            // Shared files are matched by prefix: the app name after
            // Configuracion.caracteresEspeciales, with spaces removed.
            String nombreApp = Configuracion.caracteresEspeciales(Configuracion.app_name()).replace(" ", "");

            // If the Pictures folder cannot be listed, listFiles gives null and the loop throws,
            // which leads to the "nothing to delete" branch.
            for (File archivo : getExternalStoragePublicDirectory(DIRECTORY_PICTURES).listFiles()) {
                if (archivo.getName().startsWith(nombreApp)) {
                    Configuracion.v("Clear Cache " + archivo.getName());
                    archivo.delete();
                }
            }

        } catch (Exception e) {
            Configuracion.v("Sin archivos compartidos a eliminar");
        }
    }


    public static void eliminarPathSDCard() {
        try {
            if (memoriaSDCard().exists() && tieneMemoriaSDCard()) {

                // Deletes the whole Android/data/<package> tree below the SD root, including any
                // documents stored there.
                FileUtils.deleteDirectory(memoriaSDCard());

                Configuracion.v("Eliminacion de Directorio: " + memoriaSDCard().getAbsolutePath());

            }
        } catch (NullPointerException | IOException e) {
            e.getMessage();

        }
    }

    // endregion

    private static void asegurarDirectorio(File directorio) {
        // Existing paths return at once; mkdirs also creates missing parents and returns false on
        // failure, which goes to Configuracion.w and is not thrown.
        if (directorio.exists())
            return;
        boolean creado = directorio.mkdirs();

        if (!creado)
            Configuracion.w("Error al crear directorio {0}", directorio);
    }


}
