/*
 * Builds DOM parsers that reject DOCTYPE declarations, run with secure processing on and leave
 * entity references unexpanded, then parses files with them.
 */
package com.adventnet.me.opmanager.server.util;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * XML parsing with external entities and DTDs turned off.
 */
public class XmlUtil
{
    public static DocumentBuilder getSafeDocumentBuilder() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature set, any document containing a DOCTYPE fails to parse with an
        // exception; a parser that does not recognise the feature makes setFeature throw
        // ParserConfigurationException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static Document parseXML(File file) throws Exception
    {
        // Creates a new factory and builder on each call, so no builder is shared between threads.
        return getSafeDocumentBuilder().parse(file);
    }
}
