/*
 * Robolectric shadow of android.util.Xml. Both parse overloads, one from a String and one from an
 * InputStream with an encoding, go to a namespace-aware JVM SAX parser that reports its events to
 * the given ContentHandler.
 */
package com.zalnodor.balance.core;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Test stand-in for android.util.Xml's SAX parsing, whose native Expat parser Robolectric lacks:
 * the JVM's namespace-aware SAX parser does the same work.
 */
@Implements(Xml.class)
public class SaxXmlShadow {

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws Exception {
        parse(new InputSource(new StringReader(xml)), handler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
        InputSource source = new InputSource(in);
        // Turns enum names such as UTF_8 and ISO_8859_1 into the charset names UTF-8 and
        // ISO-8859-1 that InputSource accepts.
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, handler);
    }

    private static void parse(InputSource source, ContentHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the handler get namespace URIs and local names in its element
        // callbacks.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(source);
    }
}
