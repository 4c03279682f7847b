/*
 * Lists the rootfile paths named in a container document. It scans only the root element's direct
 * children named rootfiles and, inside each, their direct rootfile children, collecting each
 * full-path value in document order.
 */
package org.britelin.epubreader.epub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.britelin.epubreader.EpubReader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ContainerParser {
	
	static final String ROOTFILES = "rootfiles";
	static final String ROOTFILE = "rootfile";
	

	public static List<String> getRootFiles(String xmlFile) throws ParserConfigurationException, SAXException, IOException{
		List<String> rootFiles = new ArrayList<String>();
		Element root = EpubReader.getRootElement(xmlFile);
		
		NodeList nl = root.getChildNodes();
		for(int i=0; i<nl.getLength(); i++){
			Node node = nl.item(i);
			if(node.getNodeName().equalsIgnoreCase(ROOTFILES)){
				NodeList nl2 = node.getChildNodes();
				for(int j=0, len=nl2.getLength(); j<len; j++){
					Node n2 = nl2.item(j);
					if(n2.getNodeName().equalsIgnoreCase(ROOTFILE)){
						// Each rootfile must carry full-path, since getNamedItem returns null when
						// the attribute is absent.
						String rootFile = n2.getAttributes().getNamedItem("full-path").getNodeValue();
						rootFiles.add(rootFile);
					}
				}
			}
		}
		// The list is empty when no rootfiles element or rootfile is found.
		return (rootFiles);
	}

}
