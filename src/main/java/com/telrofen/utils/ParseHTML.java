/*
 * Uses jsoup to turn HTML into plain text, either flattened or keeping line breaks, and to pull
 * image URLs from img tags.
 */
package com.telrofen.utils;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class ParseHTML {
    public static String aTexto(String html) {
        if (html == null) return null;
        return Jsoup.parse(html).text();
    }

    public static String aTextoDocumento(String html) {
        if (html == null) return null;
        Document document = Jsoup.parse(html);
        document.outputSettings(new Document.OutputSettings().prettyPrint(false));
        // Literal backslash-n markers are inserted as text and become real newlines after
        // serialization, giving one break per br and two before each p.
        document.select("br").append("\\n");
        document.select("p").prepend("\\n\\n");
        html = document.html();
        html = html.replaceAll("\\\\n", "\n");
        html = html.replaceAll("\u0093", "\"");
        html = html.replaceAll("\u0094", "\"");
        // Cleaning with an empty whitelist strips every tag, leaving only the text and the
        // newlines added above.
        html = Jsoup.clean(html, "", Whitelist.none(), new Document.OutputSettings().prettyPrint(false));
        return html;
    }

    public static String urlImagenSRC(String html) {
        Document doc = Jsoup.parse(html);
        Elements imgElements = doc.getElementsByTag("img");
        for (Element imgElement : imgElements) {
            // absUrl resolves src against the document's base URI; the first img element ends the
            // search.
            String src = imgElement.absUrl("src");
            if (src != null) {
                return src;
            }
        }
        return null;
    }

    public static List<String> urlsImagenesSRC(String html) {
        Document doc = Jsoup.parse(html);
        List<String> list = new ArrayList<>();
        Elements imgElements = doc.getElementsByTag("img");
        for (Element imgElement : imgElements) {
            String src = imgElement.absUrl("src");
            if (src != null) {
                list.add(src);
            }
        }
        return list;
    }
}
