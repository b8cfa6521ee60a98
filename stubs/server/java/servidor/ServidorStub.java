// Stand-in for the app's backend servers (api.revista.example, services.revista.example, services.example and
// login.cliente.example): a small HTTPS server that answers the endpoints the app calls from the files in
// stubs/server/data and the request's parameters. Every answer carries Cache-Control: no-store.
package servidor;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ServidorStub {
    public static final String CLAVE = "servidor";
    /** Every request received: "host", "metodo", "ruta", "cuerpo" and its query and form parameters. */
    public static final List<Map<String, String>> peticiones = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> variantes = new CopyOnWriteArrayList<>();
    private static final Map<String, String> canjes = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> imagenes = new ConcurrentHashMap<>();
    private static HttpsServer servidor;
    private static File datos;
    private static String puerto;

    public static void main(String[] args) throws Exception {
        iniciar();
        System.out.println("Servidor sustituto en https://api.revista.example" + puerto + " (datos: " + datos + ")");
        Thread.currentThread().join();
    }

    public static synchronized void iniciar() {
        if (servidor != null) return;
        try {
            int numero = Integer.getInteger("servidor.puerto", 443);
            puerto = numero == 443 ? "" : ":" + numero;
            datos = new File(System.getProperty("servidor.datos", "stubs/server/data"));
            if (variantes.isEmpty()) variantesDePropiedad();
            KeyStore almacen = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("servidor.almacen", "stubs/server/servidor.p12"))) {
                almacen.load(in, CLAVE.toCharArray());
            }
            KeyManagerFactory llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            llaves.init(almacen, CLAVE.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(llaves.getKeyManagers(), null, null);
            ssl.createSSLEngine(); // sets up the JDK's TLS tables now: inside a test Robolectric's Conscrypt, which lacks some curves, would answer
            InetAddress direccion; // where the hosts file points the app's names (a loopback address)
            try {
                direccion = InetAddress.getByName("api.revista.example");
            } catch (java.net.UnknownHostException e) {
                direccion = InetAddress.getLoopbackAddress();
            }
            HttpsServer s = HttpsServer.create(new InetSocketAddress(direccion, numero), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "servidor-stub");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", ServidorStub::atender);
            Thread arranque = new Thread(s::start); // el hilo del servidor hereda daemon
            arranque.setDaemon(true);
            arranque.start();
            arranque.join();
            servidor = s;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo iniciar el servidor sustituto", e);
        }
    }

    public static synchronized void detener() {
        if (servidor != null) servidor.stop(0);
        servidor = null;
    }

    /** Lays data/variantes/NAME.xml over revista.xml for the next answers (none: the plain data). */
    public static void variantes(String... nombres) {
        variantes.clear();
        variantes.addAll(Arrays.asList(nombres));
    }

    /** Forgets the recorded requests and the redeemed codes; the variants go back to -Dservidor.variantes. */
    public static void reiniciar() {
        peticiones.clear();
        canjes.clear();
        variantes.clear();
        variantesDePropiedad();
    }

    private static void variantesDePropiedad() {
        String v = System.getProperty("servidor.variantes", "");
        if (!v.isEmpty()) variantes.addAll(Arrays.asList(v.split(",")));
    }

    /** The recorded requests whose path ends with the given text. */
    public static List<Map<String, String>> peticiones(String ruta) {
        List<Map<String, String>> r = new ArrayList<>();
        synchronized (peticiones) {
            for (Map<String, String> peticion : peticiones) if (peticion.get("ruta").endsWith(ruta)) r.add(peticion);
        }
        return r;
    }

    private static void atender(HttpExchange intercambio) throws IOException {
        try {
            String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> peticion = new LinkedHashMap<>();
            peticion.put("host", intercambio.getRequestHeaders().getFirst("Host"));
            peticion.put("metodo", intercambio.getRequestMethod());
            peticion.put("ruta", intercambio.getRequestURI().getPath());
            peticion.put("cuerpo", cuerpo);
            leer(intercambio.getRequestURI().getRawQuery(), peticion);
            if (intercambio.getRequestMethod().equals("POST")) leer(cuerpo, peticion);
            peticiones.add(Collections.unmodifiableMap(peticion));
            responder(intercambio, peticion.get("ruta"), peticion);
        } catch (Exception e) {
            e.printStackTrace();
            enviar(intercambio, 500, "text/plain", String.valueOf(e));
        } finally {
            intercambio.close();
        }
    }

    private static void leer(String consulta, Map<String, String> peticion) {
        if (consulta == null) return;
        for (String par : consulta.split("&")) {
            if (par.isEmpty()) continue;
            String[] kv = par.split("=", 2);
            String k = URLDecoder.decode(kv[0], UTF_8), v = kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
            peticion.merge(k, v, (a, b) -> a + "," + b);
        }
    }

    private static void responder(HttpExchange intercambio, String ruta, Map<String, String> peticion) throws Exception {
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("api", "https://api.revista.example" + puerto);
        Datos d = new Datos(datos, variantes, vars);
        String edicion = peticion.getOrDefault("edicion", "");
        switch (ruta) {
            case "/xmlpaginas/get_params_android.php":
                enviar(intercambio, 200, "application/json", parametros(d, edicion));
                return;
            case "/xmlpaginas/get_portadas.php":
                enviar(intercambio, 200, "text/xml; charset=UTF-8", portadas(d, peticion));
                return;
            case "/xmlpaginas/get_ediciones.php":
                enviar(intercambio, 200, "application/json", multirack(d, edicion, peticion.get("ui")));
                return;
            case "/xmlpaginas/api_get_comun.php":
                enviar(intercambio, 200, "text/xml; charset=UTF-8", documento(d, vars, peticion.getOrDefault("id_documento", "")));
                return;
            case "/xmlpaginas/efectos.php":
                List<Object> stickers = new ArrayList<>();
                for (Element s : d.lista("sticker", "revista", edicion)) stickers.add(Datos.atributos(s));
                enviar(intercambio, 200, "application/json", Datos.json(stickers));
                return;
            case "/xmlpaginas/avisos.php":
                enviar(intercambio, 200, "text/xml; charset=UTF-8", avisos(d, edicion));
                return;
            case "/xmlpaginas/suscripciones2.php":
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<suscripciones>\n");
                for (Element s : d.lista("suscripcion_android", "revista", edicion)) {
                    sb.append("  ").append(Datos.etiqueta("suscripcion_android", Datos.atributos(s))).append('\n');
                }
                enviar(intercambio, 200, "text/xml; charset=UTF-8", sb.append("</suscripciones>\n").toString());
                return;
            case "/xmlpaginas/rack-modules.php":
            case "/xmlpaginas/rack-modules_dev.php":
                List<Object> renglones = new ArrayList<>();
                for (Element r : d.lista("renglon", "revista", edicion)) {
                    String niveles = r.getAttribute("niveles");
                    if (niveles.isEmpty() || !peticion.containsKey("careerLevel") || Datos.conjunto(niveles).contains(peticion.get("careerLevel"))) {
                        renglones.add(Datos.objeto(r));
                    }
                }
                enviar(intercambio, 200, "application/json", Datos.json(Collections.singletonMap("renglones", renglones)));
                return;
            case "/xmlpaginas/servicio_suscripcion_test.php":
                enviar(intercambio, 200, "application/json", peticion.containsKey("codigo") ? codigo(d, peticion) : suscriptor(d, peticion));
                return;
            case "/xmlpaginas/gcm_registro_device.php":
            case "/xmlpaginas/save_clicks_notificatios.php":
                enviar(intercambio, 200, "application/json", respuesta("1", "Registro guardado", ""));
                return;
            case "/xmlpaginas/api_get_valida_ip.php":
                enviar(intercambio, 200, "text/xml; charset=UTF-8", ip(d, peticion.getOrDefault("ip", "")));
                return;
            case "/api/account":
                enviar(intercambio, 200, "application/json", cuenta(d, peticion));
                return;
            case "/includes/salesforce/oauth.php":
                loginWeb(intercambio, d, vars, peticion);
                return;
        }
        if (ruta.startsWith("/imagenes/")) {
            String tipo = ruta.endsWith(".png") ? "image/png" : "image/jpeg";
            enviar(intercambio, 200, tipo, imagenes.computeIfAbsent(ruta, k -> imagen(d, k)));
        } else if (ruta.startsWith("/media/") && ruta.endsWith(".wav")) {
            enviar(intercambio, 200, "audio/wav", Archivos.wav());
        } else if (ruta.startsWith("/media/") && ruta.endsWith(".mp4")) {
            enviar(intercambio, 200, "video/mp4", Archivos.mp4());
        } else {
            File f = new File(new File(datos, "publico"), ruta);
            File carpeta = new File(f.getPath().replaceFirst("\\.zip$", ""));
            if (f.isFile()) {
                boolean texto = ruta.endsWith(".html") || ruta.endsWith(".xml");
                String tipo = ruta.endsWith(".html") ? "text/html; charset=UTF-8" : ruta.endsWith(".xml") ? "text/xml; charset=UTF-8" : "application/octet-stream";
                byte[] b = Files.readAllBytes(f.toPath());
                enviar(intercambio, 200, tipo, texto ? Datos.ascii(Datos.sustituir(new String(b, UTF_8), vars)).getBytes(UTF_8) : b);
            } else if (ruta.endsWith(".zip") && carpeta.isDirectory()) {
                enviar(intercambio, 200, "application/zip", Archivos.zip(carpeta));
            } else {
                enviar(intercambio, 404, "text/plain", "No encontrado: " + ruta);
            }
        }
    }

    private static String parametros(Datos d, String edicion) {
        if (d.lista("parametros", "revista", edicion).isEmpty()) {
            return Datos.json(Collections.singletonMap("id_edicion", "error"));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        for (Element e : d.lista("parametros", "revista", "*")) m.putAll(Datos.atributos(e));
        for (Element e : d.lista("parametros", "revista", edicion)) m.putAll(Datos.atributos(e));
        return Datos.json(Collections.singletonList(m));
    }

    private static String portadas(Datos d, Map<String, String> peticion) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<portadas>\n");
        boolean test = "1".equals(peticion.get("test"));
        if (test && !valido(d, "probador", "usuario", peticion.get("usuario"), peticion.get("password"))) {
            return sb.append("  <error>").append(Datos.esc("Usuario o contraseña de prueba incorrectos"))
                    .append("</error>\n  <codigo_error>401</codigo_error>\n</portadas>\n").toString();
        }
        String audiencias = peticion.get("audiencia[]");
        List<Element> lista = d.lista("portada", peticion.containsKey("edicion") ? "edicion" : null, peticion.get("edicion"));
        lista.sort(Comparator.comparing((Element e) -> e.getAttribute("periodo")).reversed());
        for (Element e : lista) {
            if ("1".equals(e.getAttribute("test")) && !test) continue;
            if (audiencias != null && Collections.disjoint(Datos.conjunto(audiencias), Datos.conjunto(e.getAttribute("audiencias")))) continue;
            sb.append("  ").append(Datos.etiqueta("portada", Datos.atributos(e))).append('\n');
        }
        return sb.append("</portadas>\n").toString();
    }

    private static String multirack(Datos d, String edicion, String ui) {
        Element cuenta = ui == null ? null : d.uno("cuenta", "id", ui);
        Set<String> audiencias = Datos.conjunto(cuenta == null ? "" : cuenta.getAttribute("audiencias"));
        List<Object> ediciones = new ArrayList<>();
        for (Element e : d.lista("multirack", "revista", edicion)) {
            String audienciasEdicion = e.getAttribute("audiencias");
            if (ui == null || audienciasEdicion.isEmpty() || !Collections.disjoint(audiencias, Datos.conjunto(audienciasEdicion))) ediciones.add(Datos.atributos(e));
        }
        return Datos.json(ediciones);
    }

    private static String documento(Datos d, Map<String, String> vars, String id) throws Exception {
        File f = new File(datos, "documentos/" + Long.parseLong(id) + ".xml");
        Element portada = d.uno("portada", "id", id);
        if (!f.isFile() || portada == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<documento>\n  <error>Documento no encontrado</error>\n"
                    + "  <codigo_error>404</codigo_error>\n</documento>\n";
        }
        Map<String, String> v = new LinkedHashMap<>(vars);
        for (Map.Entry<String, Object> a : Datos.atributos(portada).entrySet()) v.put(a.getKey(), a.getValue().toString());
        Element raiz = Datos.leer(f, v).getDocumentElement();
        expandir(raiz);
        return Datos.xml(raiz);
    }

    /** The data keeps pages, elements and articles compact as attributes; the app reads them as child elements. */
    private static void expandir(Element e) {
        for (Element h : Datos.hijos(e)) expandir(h);
        if (!Arrays.asList("pagina", "elemento", "articulo").contains(e.getTagName())) return;
        if (e.getTagName().equals("elemento") && !e.hasAttribute("inetwork")) e.setAttribute("inetwork", ""); // every element sends its sticker field
        Node primero = e.getFirstChild();
        for (Map.Entry<String, Object> a : Datos.atributos(e).entrySet()) {
            if (a.getKey().equals("actualizacion")) continue;
            Element hijo = e.getOwnerDocument().createElement(a.getKey());
            hijo.setTextContent(a.getValue().toString());
            e.insertBefore(hijo, primero);
            e.removeAttribute(a.getKey());
        }
    }

    private static String avisos(Datos d, String edicion) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<avisos>\n");
        for (Element e : d.lista("aviso", "revista", edicion)) {
            sb.append("  <aviso id=\"").append(Datos.esc(e.getAttribute("id"))).append("\">\n");
            for (Map.Entry<String, Object> a : Datos.atributos(e).entrySet()) {
                if (a.getKey().equals("id")) continue;
                sb.append("    <").append(a.getKey()).append('>').append(Datos.esc(a.getValue().toString()))
                        .append("</").append(a.getKey()).append(">\n");
            }
            sb.append("  </aviso>\n");
        }
        return sb.append("</avisos>\n").toString();
    }

    private static String codigo(Datos d, Map<String, String> p) {
        Element c = d.uno("codigo", "codigo", p.get("codigo"));
        String udid = p.getOrDefault("udid", "");
        if (c == null) return respuesta("404", "Código no válido", "Código");
        if (LocalDate.parse(c.getAttribute("vence")).isBefore(LocalDate.now())) return respuesta("410", "Producto expirado", "Código");
        String productos = c.getAttribute("productos");
        if (!productos.equals("*") && !Datos.conjunto(productos).contains(p.getOrDefault("producto", ""))) {
            return respuesta("403", "No cuentas con acceso al ejemplar", "Código");
        }
        String dispositivo = canjes.putIfAbsent(c.getAttribute("codigo"), udid);
        if (dispositivo == null) return respuesta("1", "Código aceptado", "Código");
        if (dispositivo.equals(udid)) return respuesta("406", "Código ya registrado en este dispositivo", "Código");
        return respuesta("409", "Código ya utilizado en otro dispositivo", "Código");
    }

    private static String suscriptor(Datos d, Map<String, String> p) {
        Element s = d.uno("suscriptor", "usuario", p.getOrDefault("usuario", ""));
        if (!valido(d, "suscriptor", "usuario", p.get("usuario"), p.get("password"))) {
            return respuesta("2", "Usuario o contraseña incorrectos", "Suscripción");
        }
        if (LocalDate.parse(s.getAttribute("vence")).isBefore(LocalDate.now())) {
            return respuesta("3", "Suscripción vencida", s.getAttribute("titulo"));
        }
        return respuesta("1", "Suscripción vigente hasta " + s.getAttribute("vence"), s.getAttribute("titulo"));
    }

    private static String respuesta(String codigo, String mensaje, String titulo) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("codigo", codigo);
        m.put("mensaje", mensaje);
        m.put("titulo", titulo);
        return Datos.json(m);
    }

    private static boolean valido(Datos d, String etiqueta, String atributo, String usuario, String password) {
        for (Element e : d.lista(etiqueta, atributo, String.valueOf(usuario))) {
            if (e.getAttribute("password").equals(password)) return true;
        }
        return false;
    }

    private static String cuenta(Datos d, Map<String, String> peticion) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (!valido(d, "cuenta", "email", peticion.get("email"), peticion.get("password"))) {
            m.put("logged", false);
            m.put("error", "Usuario o contraseña incorrectos");
            return Datos.json(m);
        }
        Element c = d.uno("cuenta", "email", peticion.get("email"));
        Map<String, Object> usuario = new LinkedHashMap<>();
        for (String k : new String[] {"id", "name", "token"}) usuario.put(k, c.getAttribute(k));
        List<Object> audiencias = new ArrayList<>();
        for (String a : c.getAttribute("audiencias").split(",")) {
            Map<String, Object> au = new LinkedHashMap<>();
            au.put("id", String.valueOf(audiencias.size() + 1));
            au.put("id_usuario", c.getAttribute("id"));
            au.put("id_audiencia", a);
            audiencias.add(au);
        }
        m.put("logged", true);
        m.put("user", usuario);
        m.put("audiencias", audiencias);
        return Datos.json(m);
    }

    private static String ip(Datos d, String ip) {
        String valor = "0";
        for (Element r : d.lista("ip", null, null)) {
            if (ip.startsWith(r.getAttribute("prefijo"))) {
                valor = r.getAttribute("valor");
                break;
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<respuesta>\n  <ip>" + Datos.esc(ip) + "</ip>\n  <valida>"
                + valor + "</valida>\n</respuesta>\n";
    }

    private static void loginWeb(HttpExchange intercambio, Datos d, Map<String, String> vars, Map<String, String> peticion) throws IOException {
        String error = "";
        if (intercambio.getRequestMethod().equals("POST")) {
            if (valido(d, "revendedor", "usuario", peticion.get("usuario"), peticion.get("password"))) {
                Element r = d.uno("revendedor", "usuario", peticion.get("usuario"));
                StringBuilder destino = new StringBuilder("https://login.cliente.example" + puerto + "/includes/salesforce/oauth.php?action=loginApp");
                for (String k : new String[] {"CareerLevel", "FirstName", "LastName"}) {
                    destino.append('&').append(k).append('=').append(URLEncoder.encode(r.getAttribute(k), UTF_8));
                }
                intercambio.getResponseHeaders().set("Location", destino.toString());
                enviar(intercambio, 302, "text/plain", "");
                return;
            }
            error = "Usuario o contraseña incorrectos";
        }
        vars.put("error", Datos.esc(error));
        vars.put("accion", "loginApp".equals(peticion.get("action")) ? "Sesión iniciada" : "Inicia sesión");
        String html = Datos.sustituir(new String(Files.readAllBytes(new File(datos, "login.html").toPath()), UTF_8), vars);
        enviar(intercambio, 200, "text/html; charset=UTF-8", Datos.ascii(html));
    }

    private static byte[] imagen(Datos d, String ruta) {
        try {
            for (Element e : d.lista("imagen", null, null)) {
                if (ruta.matches(e.getAttribute("patron"))) {
                    return Archivos.imagen(ruta, Integer.parseInt(e.getAttribute("ancho")), Integer.parseInt(e.getAttribute("alto")));
                }
            }
            return Archivos.imagen(ruta, 300, 300);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void enviar(HttpExchange intercambio, int estado, String tipo, String texto) throws IOException {
        enviar(intercambio, estado, tipo, texto.getBytes(UTF_8));
    }

    private static void enviar(HttpExchange intercambio, int estado, String tipo, byte[] b) throws IOException {
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.getResponseHeaders().set("Cache-Control", "no-store");
        intercambio.sendResponseHeaders(estado, b.length == 0 ? -1 : b.length);
        intercambio.getResponseBody().write(b);
    }
}
