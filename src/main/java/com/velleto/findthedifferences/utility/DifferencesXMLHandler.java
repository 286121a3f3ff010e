/*
 * Builds the level list while a SAX parser reads the level file. A level start tag creates a
 * DifferencesInfo from its attributes, each point tag inside it adds a DifferencePoint, and the
 * level end tag appends the finished level. Levels are therefore kept in file order, and a level
 * is added only once its end tag is reached.
 */
package com.velleto.findthedifferences.utility;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler over the level file:
 * &lt;level number="1" image1="..." image2="..."&gt;&lt;point id="0" x="..." y="..." radius="..."/&gt;&lt;/level&gt;
 */
public class DifferencesXMLHandler extends DefaultHandler {

	private ArrayList<DifferencesInfo> diffList = new ArrayList<DifferencesInfo>();
	private DifferencesInfo current;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Depending on the parser's namespace settings the name may arrive only as qName, so qName
		// is used when localName is empty.
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("level")) {
			current = new DifferencesInfo();
			// A missing or non-numeric attribute makes Integer.parseInt throw
			// NumberFormatException, which propagates out of the parse.
			current.nLevel = Integer.parseInt(attributes.getValue("number"));
			current.setImageLocation1(attributes.getValue("image1"));
			current.setImageLocation2(attributes.getValue("image2"));
		} else if (name.equals("point") && current != null) {
			current.addPoint(new DifferencePoint(Integer.parseInt(attributes.getValue("id")),
					Integer.parseInt(attributes.getValue("x")),
					Integer.parseInt(attributes.getValue("y")),
					Integer.parseInt(attributes.getValue("radius"))));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("level") && current != null) {
			diffList.add(current);
			current = null;
		}
	}

	/**
	 * The levels in file order.
	 */
	public ArrayList<DifferencesInfo> getDiffList() {
		return diffList;
	}
}
