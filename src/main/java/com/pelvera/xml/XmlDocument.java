/*
 * Parses an XML stream with SAX into a tree of XmlNode objects and keeps its root. Deserialize
 * stores the context, root path and translation flag before parsing, because the inner handler
 * reads them when an element has an ext-file attribute. In that case LoadFile opens the named file
 * under the root path, a fresh XmlDocument parses it, and its root is spliced into the tree in
 * place of the element. getRootNode has a value only after a successful Deserialize.
 */
package com.pelvera.xml;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import xone.localization.utils.XoneFileManager;

public class XmlDocument {
	private static final long serialVersionUID = -6913073156016738988L;
	private Integer m_nVersion = 1;
	private XmlNode m_root;
	private Context _context;
	private boolean _useTranslation;
	private String _rootPath;

	public int getVersion()
	{
		return m_nVersion;
	}

	public XmlNode getRootNode() {
		return m_root;
	}
	
	/**
	 * Rejects names that resolve outside the root path before the locale lookup, and relies on the
	 * fields that Deserialize sets.
	 */
	public InputStream LoadFile(String FileName) throws Exception {
		if (!isInsideRootPath(_rootPath, FileName))
			throw new IOException("File is outside of the root path: " + FileName);
		File input = new File(XoneFileManager.getLocaleFileName(_context, _rootPath +FileName , _useTranslation));
		return new FileInputStream(input.getAbsolutePath());
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. With root
	 * "/data/app", "../etc/x" becomes "/data/etc/x" and fails the prefix test.
	 */
	private static boolean isInsideRootPath(String rootPath, String fileName) throws IOException {
		String root = rootPath == null ? "" : rootPath;
		String basePath = new File(root.length() == 0 ? "." : root).getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/apple" from matching "/data/app"
		// as a prefix.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		String targetPath = new File(rootPath + fileName).getCanonicalPath();
		return targetPath.startsWith(basePath);
	}

	/**
	 * Returns 0 on success. Any parse or I/O failure, including one from an included file, is
	 * rethrown as a RuntimeException.
	 */
	public int Deserialize(Context context, String sPath, InputStream Source, boolean useTranslation) throws IOException {
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Android's parser reports namespaces (so localName) by default; the handler reads localName
		spf.setNamespaceAware(true);
		// Do not resolve external entities, where the parser supports these features
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
        try {
        	// These are set before parsing because includes read them during the parse.
        	_rootPath= sPath;
        	_context= context;
        	_useTranslation= useTranslation;
        	
            SAXParser sp = spf.newSAXParser();
            XoneXmlHandler handler= new XoneXmlHandler();

    		InputSource inputSource= new InputSource(Source);
    		inputSource.setEncoding("ISO-8859-1");
    		sp.parse(inputSource, handler);
            m_root= handler.getRoot();
            return 0;
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }		
	}
	
	/**
	 * Tracks the open element in _lastNode: each start tag creates a child of it, and each end tag
	 * moves back to its parent.
	 */
	private class XoneXmlHandler extends DefaultHandler {
        private int depth = -1;
        private XmlNode _root;
        private XmlNode _lastNode = null;
        private StringBuilder _text;

        private Locator locator;

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public void startDocument() throws SAXException {
            super.startDocument();
        }
        
        /**
         * Parses the include with the same context, root path and translation flag, so nested
         * includes resolve against the same root. The included root is keyed under the including
         * element's tag name and becomes the open node, so children and text written inside the
         * including element land on it.
         */
        private XmlNode getIncludeNode(String localName, String include) throws SAXException {
			XmlDocument node= new XmlDocument();
    		InputStream file = null;
			try {
				file = LoadFile(include);
	    		node.Deserialize(_context, _rootPath, file, _useTranslation);
			} catch (Exception e) {
				e.printStackTrace();
				throw new SAXException(e.getMessage());
			} finally {
				if (file != null)
					try { file.close(); } catch (IOException e) { }
			}
			
			XmlNode incNode= node.getRootNode();
			
			// At the top level there is no parent, so the included root stays detached and becomes
			// the document root.
			if(_lastNode!= null) {
				incNode.setParentNode(_lastNode);
				boolean bIndex= false;
				if(incNode.attrExists("name"))
					bIndex= TextUtils.isEmpty(incNode.getAttrValue("name"))? false: true;
				
				if(bIndex){
					_lastNode.addChild(incNode, localName, "name", incNode.getAttrValue("name"));
				}else{
					_lastNode.addChild(incNode, localName, null, null);
				}
			}
			return node.getRootNode();
        }

        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
			// This is computed before _lastNode changes, so the first element opened becomes the
			// root.
			Boolean bFirstNode= false;
			bFirstNode= _lastNode== null;

			if(attributes.getIndex("ext-file") >= 0) 
			{
				_lastNode= getIncludeNode(localName, attributes.getValue(attributes.getIndex("ext-file")));
			}
			else 
			{
				boolean bIndex= false;
				// Only a non-empty name attribute makes the node reachable through the parent's
				// key map.
				bIndex= TextUtils.isEmpty(attributes.getValue("name"))? false: true;
				
				if(bIndex){
					_lastNode= new XmlNode(_lastNode, localName, "name", attributes.getValue("name"));
				}else{
					_lastNode= new XmlNode(_lastNode, localName);
				}
				_lastNode.setAttrs(attributes);
			}
			
			if(bFirstNode)
				_root= _lastNode;
			
			_text= new StringBuilder();
        }

        public void endElement(String uri, String localName, String qName)
                throws SAXException {
			// _text is null once a child element has closed inside this one, so only elements
			// without child elements get text.
			if(_text!= null)
			{
				_lastNode.setText(_text.toString());
				_text= null;
			}
			_lastNode= _lastNode.getParentNode();
        }

        public void characters(char ch[], int start, int length)
                throws SAXException {
			if(_text!= null)
				_text.append(ch, start, length);
        }

		public XmlNode getRoot() {
			return _root;
		}
    }
}
