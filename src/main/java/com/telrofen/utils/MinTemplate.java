/*
 * Fills a mustache-like template: each {{clave}} becomes its value from the map, and {{\if clave}}
 * ... {{\endif}} blocks are dropped when that value is missing or empty.
 */
package com.telrofen.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinTemplate {
    private MinTemplate() {
    }

    /**
     * Pattern.COMMENTS makes the spaces in the regex insignificant; group 1 is the key with an
     * optional leading backslash, and group 2 an optional second word that serves as the \if
     * argument.
     */
    public static String applyTemplate(String plantilla, Map<String, String> parametros) {
        /**
         * Expresión regular:
         * \Q{{\E <- fijo del mustache
         * W sin ninguna palabra (sea espacio, caracter no válido...)
         * (\w+) captura de un grupo de palabra (la clave)
         * \Q}}\E <- fijo del mustache
         */
        Pattern mustachePattern = Pattern.compile("\\Q{{\\E \\W*?(\\\\?\\w+)\\W* (\\w+)? \\W* \\Q}}\\E", Pattern.COMMENTS);

        StringBuilder builder = new StringBuilder();
        Matcher m = mustachePattern.matcher(plantilla);
        int end = 0;
        // Counts open \if blocks whose value was empty; text and keys are emitted only while it is
        // 0, and \endif lowers it but never below 0.
        int skip = 0;

        while (m.find()) {
            if (skip == 0) {
                builder.append(plantilla.substring(end, m.start()));
            }
            String clave = m.group(1);
            String valor = m.group(2);

            if (clave.equals("\\if")) {
                valor = parametros.get(valor);
                if (valor == null || valor.length() == 0) {
                    skip++;
                }
            } else if (clave.equals("\\endif")) {
                skip--;
                skip = Math.max(0, skip);
            } else if (skip == 0){
                // A key absent from the map yields nothing, e.g. "Hola {{nombre}}" with an empty
                // map gives "Hola ".
                valor = parametros.get(clave);
                if (valor != null) {
                    builder.append(valor);
                }
            }
            end = m.end();
        }
        return builder.append(plantilla.substring(end, plantilla.length())).toString();
    }
}
