// The host's part (test code): SAX parser factory with Android's default, set by -Djavax.xml.parsers.SAXParserFactory in the pom.
// Android's factory gives readers that process namespaces unless told otherwise (the JDK's do not), so handlers there get local names.
package stubs.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public final class AndroidSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		jdk.setNamespaceAware(isNamespaceAware());
		jdk.setValidating(isValidating());
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
