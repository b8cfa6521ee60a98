// Stand-in for the app's backend: makes the media files its answers point at. Images are plain placeholders,
// one solid colour each with the file's name written on it; audio is a second of silence; video an empty MP4.
package servidor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Archivos {

    static byte[] imagen(String ruta, int ancho, int alto) throws IOException {
        System.setProperty("java.awt.headless", "true");
        String nombre = ruta.substring(ruta.lastIndexOf('/') + 1);
        String texto = nombre.substring(0, nombre.lastIndexOf('.'));
        String carpeta = ruta.substring(0, ruta.lastIndexOf('/'));
        carpeta = carpeta.substring(carpeta.lastIndexOf('/') + 1);
        BufferedImage img = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(ruta.hashCode(), 360) / 360f, 0.45f, 0.95f));
        g.fillRect(0, 0, ancho, alto);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, ancho - 1, alto - 1);
        try {
            Font f = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, alto / 6));
            FontMetrics m = g.getFontMetrics(f);
            if (m.stringWidth(texto) > ancho * 0.9) f = f.deriveFont(f.getSize2D() * ancho * 0.9f / m.stringWidth(texto));
            g.setFont(f);
            m = g.getFontMetrics();
            g.drawString(texto, (ancho - m.stringWidth(texto)) / 2, (alto + m.getAscent() - m.getDescent()) / 2);
            g.setFont(f.deriveFont(Math.max(8f, f.getSize2D() / 2)));
            g.drawString(carpeta, 4, 4 + g.getFontMetrics().getAscent());
        } catch (Error sinFuentes) {
            // sin fuentes en el sistema la imagen queda solo con su color
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, nombre.endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    static byte[] wav() throws IOException {
        int muestras = 8000;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes("RIFF");
        o.writeInt(Integer.reverseBytes(36 + muestras));
        o.writeBytes("WAVEfmt ");
        o.writeInt(Integer.reverseBytes(16));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 8));
        o.writeBytes("data");
        o.writeInt(Integer.reverseBytes(muestras));
        for (int i = 0; i < muestras; i++) o.writeByte(0x80);
        return b.toByteArray();
    }

    static byte[] mp4() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(24);
        o.writeBytes("ftypisom");
        o.writeInt(0x200);
        o.writeBytes("isommp41");
        o.writeInt(8 + 108);
        o.writeBytes("moov");
        o.writeInt(108);
        o.writeBytes("mvhd");
        o.write(new byte[12]);
        o.writeInt(1000);
        o.writeInt(0);
        o.writeInt(0x10000);
        o.writeShort(0x100);
        o.write(new byte[10]);
        for (int v : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) o.writeInt(v);
        o.write(new byte[24]);
        o.writeInt(1);
        return b.toByteArray();
    }

    static byte[] zip(File carpeta) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (Path f : (Iterable<Path>) Files.walk(carpeta.toPath()).filter(Files::isRegularFile).sorted()::iterator) {
                z.putNextEntry(new ZipEntry(carpeta.toPath().relativize(f).toString().replace(File.separatorChar, '/'))); // files only, no folder entries
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        return b.toByteArray();
    }
}
