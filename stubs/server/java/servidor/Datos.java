// Stand-in for the app's backend: reads the magazine data (revista.xml with the chosen variants laid over it)
// and writes the answers as XML or JSON, ASCII only, so the app reads them alike as UTF-8 or ISO-8859-1.
package servidor;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class Datos {
    private static final Set<String> INTERNOS = new HashSet<>(Arrays.asList("revista", "audiencias", "niveles"));
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w-]+)\\}");

    final Element raiz;

    Datos(File dir, List<String> variantes, Map<String, String> vars) throws Exception {
        raiz = leer(new File(dir, "revista.xml"), vars).getDocumentElement();
        for (String variante : variantes) {
            for (Element cambio : hijos(leer(new File(dir, "variantes/" + variante + ".xml"), vars).getDocumentElement())) {
                Element existente = null;
                for (Element c : hijos(raiz)) {
                    if (c.getTagName().equals(cambio.getTagName()) && c.getAttribute("id").equals(cambio.getAttribute("id"))
                            && c.getAttribute("revista").equals(cambio.getAttribute("revista"))) {
                        existente = c;
                        break;
                    }
                }
                if (existente == null) {
                    raiz.appendChild(raiz.getOwnerDocument().importNode(cambio, true));
                } else if ("1".equals(cambio.getAttribute("quitar"))) {
                    raiz.removeChild(existente);
                } else {
                    NamedNodeMap a = cambio.getAttributes();
                    for (int i = 0; i < a.getLength(); i++) existente.setAttribute(a.item(i).getNodeName(), a.item(i).getNodeValue());
                }
            }
        }
    }

    List<Element> lista(String etiqueta, String atributo, String valor) {
        List<Element> r = new ArrayList<>();
        for (Element e : hijos(raiz)) {
            if (e.getTagName().equals(etiqueta) && (atributo == null || e.getAttribute(atributo).equals(valor))) r.add(e);
        }
        return r;
    }

    Element uno(String etiqueta, String atributo, String valor) {
        List<Element> l = lista(etiqueta, atributo, valor);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<Element> hijos(Node n) {
        List<Element> r = new ArrayList<>();
        for (Node h = n.getFirstChild(); h != null; h = h.getNextSibling()) {
            if (h instanceof Element) r.add((Element) h);
        }
        return r;
    }

    static Document leer(File f, Map<String, String> vars) throws Exception {
        String texto = sustituir(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), vars);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(texto)));
    }

    static String sustituir(String texto, Map<String, String> vars) {
        Matcher m = VARIABLE.matcher(texto);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = vars.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        return m.appendTail(sb).toString();
    }

    static Set<String> conjunto(String lista) {
        return new HashSet<>(Arrays.asList(lista.split(",")));
    }

    static Map<String, Object> atributos(Element e) {
        Map<String, Object> m = new LinkedHashMap<>();
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
            if (!INTERNOS.contains(a.item(i).getNodeName())) m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> objeto(Element e) {
        Map<String, Object> m = atributos(e);
        for (Element h : hijos(e)) ((List<Object>) m.computeIfAbsent(h.getTagName(), k -> new ArrayList<>())).add(objeto(h));
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            sb.append('[');
            for (Object v : (List<?>) o) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(v));
            }
            return sb.append(']').toString();
        }
        if (o instanceof Boolean) return o.toString();
        sb.append('"');
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        s.codePoints().forEach(c -> {
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else if (c > 0x7e) sb.append("&#").append(c).append(';');
            else sb.appendCodePoint(c);
        });
        return sb.toString();
    }

    static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        s.codePoints().forEach(c -> {
            if (c > 0x7e) sb.append("&#").append(c).append(';');
            else sb.appendCodePoint(c);
        });
        return sb.toString();
    }

    static String etiqueta(String nombre, Map<String, Object> atributos) {
        StringBuilder sb = new StringBuilder("<").append(nombre);
        for (Map.Entry<String, Object> a : atributos.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(esc(String.valueOf(a.getValue()))).append('"');
        }
        return sb.append("/>").toString();
    }

    static String xml(Element raiz) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml(raiz, "", sb);
        return sb.toString();
    }

    private static void xml(Element e, String sangria, StringBuilder sb) {
        List<Element> hijos = hijos(e);
        String apertura = etiqueta(e.getTagName(), atributos(e));
        if (hijos.isEmpty() && e.getTextContent().isEmpty()) {
            sb.append(sangria).append(apertura).append('\n');
            return;
        }
        sb.append(sangria).append(apertura, 0, apertura.length() - 2).append('>');
        if (hijos.isEmpty()) {
            sb.append(esc(e.getTextContent()));
        } else {
            sb.append('\n');
            for (Element h : hijos) xml(h, sangria + "  ", sb);
            sb.append(sangria);
        }
        sb.append("</").append(e.getTagName()).append(">\n");
    }
}
