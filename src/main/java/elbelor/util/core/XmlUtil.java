package elbelor.util.core;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DOM helpers for the legacy XML annotation files. Failures are logged and reported as null or
 * false.
 */
public class XmlUtil {
    private static final Logger log = LoggerFactory.getLogger(XmlUtil.class);

    /**
     * A new empty document, or null.
     */
    public static Document xmlCreate() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            log.trace("xmlCreate failed. {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * The parsed file, or null when it is missing or not well-formed.
     */
    public static Document xmlLoad(String path) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
            doc.getDocumentElement().normalize();
            return doc;
        } catch (Exception e) {
            log.trace("xmlLoad failed. {} : {}", path, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Writes the document as indented UTF-8 XML, replacing the file.
     */
    public static boolean xmlSave(String path, Document doc) {
        try {
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tf.setOutputProperty(OutputKeys.INDENT, "yes");
            tf.transform(new DOMSource(doc), new StreamResult(new File(path)));
            return true;
        } catch (Exception e) {
            log.trace("xmlSave failed. {} : {}", path, e.getMessage(), e);
            return false;
        }
    }
}
