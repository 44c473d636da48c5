/*
 * Does the DOM work for the configuration file: parsing with the JDK parser, rewriting through an
 * identity transformer, and making empty skeleton elements for callers to fill and attach. The
 * element builders create nodes owned by the given document but never insert them, so the caller
 * decides where each one goes.
 */
package com.soldara.plugins.xrayteamcity.server;

import com.soldara.plugins.xrayteamcity.common.XrayConstants;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads and writes the configuration document, and builds its empty elements: the document with
 * an empty <instances>, an <instance> with identifier and name, and the <server> and <cloud>
 * credential elements.
 */
public class XMLWriter {

    private XMLWriter() {
    }

    /**
     * Drops the blank text nodes of the indentation, so that writing the document again indents it
     * afresh rather than adding to the old indentation.
     */
    public static Document readFileToDocument(File file) throws ParserConfigurationException, IOException, SAXException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        removeBlankText(document.getDocumentElement());
        return document;
    }

    private static void removeBlankText(Node node) {
        // next is read before any removal, because a removed node loses its sibling link and the
        // loop would otherwise stop early.
        for (Node child = node.getFirstChild(), next; child != null; child = next) {
            next = child.getNextSibling();
            // Only text made wholly of whitespace is removed. Text such as a URL or a user name is
            // kept, and every other child is searched in turn.
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                removeBlankText(child);
            }
        }
    }

    public static void writeDocumentToFile(Document document, File file) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The file is replaced, not appended to. With the blank text gone, the indentation comes
        // only from the INDENT setting.
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }

    public static Document generateEmptyConfigDocument() throws ParserConfigurationException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element configuration = document.createElement("configuration");
        configuration.appendChild(document.createElement("instances"));
        // The result is <configuration><instances/></configuration>, with no instance in it yet.
        document.appendChild(configuration);
        return document;
    }

    public static Element generateEmptyConfigInstanceElement(Document document) {
        // The children's tag names come from XrayConstants, and both children start empty.
        return element(document, "instance", XrayConstants.CONFIGURATIONS_INSTANCE_NAME_TAG_IDENTIFIER,
                XrayConstants.CONFIGURATIONS_INSTANCE_NAME_TAG_NAME);
    }

    public static Element generateServerCredentials(Document document) {
        return element(document, XrayConstants.SERVER, XrayConstants.CONFIGURATIONS_INSTANCE_URL_TAG_NAME,
                XrayConstants.CONFIGURATIONS_INSTANCE_USERNAME_TAG_NAME, XrayConstants.CONFIGURATIONS_INSTANCE_PASSWORD_TAG_NAME);
    }

    public static Element generateCloudCredentials(Document document) {
        return element(document, XrayConstants.CLOUD, XrayConstants.CONFIGURATIONS_INSTANCE_CLIENT_ID_TAG_NAME,
                XrayConstants.CONFIGURATIONS_INSTANCE_CLIENT_SECRET_TAG_NAME);
    }

    /**
     * Children are appended in the order given, so the written file lists them in that order. Each
     * child stays empty until the caller sets its text.
     */
    private static Element element(Document document, String tag, String... childTags) {
        Element element = document.createElement(tag);
        for (String childTag : childTags) {
            element.appendChild(document.createElement(childTag));
        }
        return element;
    }
}
