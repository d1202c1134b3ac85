package standin.server;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.XMLReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for the device's native SAX parser (libexpat behind android.util.Xml.parse), which Robolectric
 * does not carry: Xml.parse with a ContentHandler (ResourceBundleProvider's resource list) gets the JDK's
 * namespace-aware SAX reader instead, as the framework's own host build does.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static XMLReader newXMLReader() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newSAXParser().getXMLReader();
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
