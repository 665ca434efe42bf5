package com.jaltemex.db.impl.rss;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Lee un canal RSS 2.0 (desde una URL http o desde un fichero de caché) como lista de Message.
 */
public class RssDocument {

	/**
	 * @param source URL http(s) del canal o ruta de un fichero de caché.
	 * @return Los elementos "item" del canal, en el orden del documento, o null si no se ha podido leer
	 *         (CGSRSSResultSet pasa entonces de la caché al canal).
	 */
	public List<Message> parse(String source)
	{
		try (InputStream in = source.matches("(?i)^https?://.*") ? new URL(source).openStream() : new FileInputStream(new File(source))) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			NodeList items = builder.parse(in).getElementsByTagName(Message.ITEM);
			List<Message> list = new ArrayList<Message>();
			for (int i = 0; i < items.getLength(); i++)
			{
				Message msg = new Message();
				NodeList fields = items.item(i).getChildNodes();
				for (int j = 0; j < fields.getLength(); j++)
				{
					Node field = fields.item(j);
					if (field.getNodeType() != Node.ELEMENT_NODE)
						continue;
					String name = field.getNodeName();
					String value = field.getTextContent();
					if (name.equals(Message.TITLE))
						msg.setTitle(value);
					else if (name.equals(Message.DESCRIPTION))
						msg.setDescription(value);
					else if (name.equals(Message.LINK))
						msg.setLink(value);
					else if (name.equals(Message.PUB_DATE))
						msg.setDate(value);
					else if (name.equals("author") || name.equals("dc:creator"))
						msg.setAutor(value);
					else if (name.equals("enclosure") || name.equals("media:content"))
						msg.setImagen(((Element) field).getAttribute("url"));
					else
						msg.setValue(name, value);
				}
				list.add(msg);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
