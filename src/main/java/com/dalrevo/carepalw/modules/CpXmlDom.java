package com.dalrevo.carepalw.modules;

import android.util.Log;

import java.io.File;
import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Holds one parsed XML document and answers XPath queries on it. A file or text that does not
 * parse is logged, and every query on it then fails with XPathExpressionException.
 */
public class CpXmlDom {

	private String SysName = "carepalw:";
	private String JavName = "CpXmlDom.java:";

	private Document mDocument = null;

	/**
	 * Parses the file pFileName (given with its leading "/") in the folder pFolder.
	 */
	public CpXmlDom(String pFolder, String pFileName) {
		try {
			// The path is plain concatenation, so pFolder takes no trailing "/" when pFileName
			// brings its leading one.
			mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(pFolder + pFileName));
		} catch (Exception e) {
			// A failed parse leaves mDocument null; the constructor itself never throws.
			Log.e(SysName, SysName + JavName + "CpXmlDom(),m=" + e.getMessage());
		}
	}

	/**
	 * Parses XML text.
	 */
	public CpXmlDom(String pXmlText) {
		try {
			mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(pXmlText)));
		} catch (Exception e) {
			Log.e(SysName, SysName + JavName + "CpXmlDom(),m=" + e.getMessage());
		}
	}

	public Object Query(String pXPath, QName pType) throws XPathExpressionException {
		// Turns a failed parse into the checked exception callers already handle, instead of an
		// error inside evaluate.
		if (mDocument == null)
			throw new XPathExpressionException("no document");
		// A new XPath each call; the result's class follows pType, e.g. XPathConstants.NODESET
		// gives a NodeList.
		return XPathFactory.newInstance().newXPath().evaluate(pXPath, mDocument, pType);
	}
}
