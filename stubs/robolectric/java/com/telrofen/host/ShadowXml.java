// Stand-in for the native part of the host: Android's android.util.Xml.parse runs on the native
// Expat parser, which Robolectric lacks. This shadow parses with the JDK's SAX parser, with
// namespace processing on as Android's parser has it (localName filled).
package com.telrofen.host;

import android.util.Xml;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            parse(new InputSource(new StringReader(xml)), contentHandler);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
        parse(new InputSource(in), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
        InputSource fuente = new InputSource(in);
        fuente.setEncoding(encoding.toString());
        parse(fuente, contentHandler);
    }

    private static void parse(InputSource fuente, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            SAXParserFactory fabrica = SAXParserFactory.newInstance();
            fabrica.setNamespaceAware(true);
            XMLReader lector = fabrica.newSAXParser().getXMLReader();
            lector.setContentHandler(contentHandler);
            lector.parse(fuente);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
