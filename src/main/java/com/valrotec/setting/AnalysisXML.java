/*
 * Pulls one named field out of an XML server answer. The answer is parsed from its UTF-8 bytes
 * with the JDK DOM parser, and the first ret element is found anywhere in the tree. Only that
 * element's direct element children are compared by name.
 */
package com.valrotec.setting;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads one field of a server answer: the text of the named child of <response><ret>.
 */
public class AnalysisXML {

	/**
	 * Instance shortcut for parseResponseXML; it keeps no state.
	 */
	public String paramXml(String xml, String name) {
		return parseResponseXML(xml, name);
	}

	/**
	 * Null when the field is absent or the answer cannot be parsed.
	 */
	public static String parseResponseXML(String xml, String name) {
		try {
			Element _Root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
			// getElementsByTagName searches all descendants, so a ret nested deeper than directly
			// under the root also counts; only the first is read.
			NodeList _Rets = _Root.getElementsByTagName("ret");
			if (_Rets.getLength() == 0) {
				return null;
			}
			NodeList _Fields = _Rets.item(0).getChildNodes();
			for (int i = 0; i < _Fields.getLength(); i++) {
				Node _Node = _Fields.item(i);
				// The type check skips the whitespace text nodes between tags; if a field name
				// repeats, the first one wins.
				if (_Node.getNodeType() == Node.ELEMENT_NODE && name.equals(_Node.getNodeName())) {
					return _Node.getTextContent();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
