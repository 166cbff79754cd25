/*
 * Static DOM helpers that build a fresh DocumentBuilder, XPath or Transformer from the JDK
 * factories on each call, so no such object is shared between calls or threads. Parse failures are
 * logged and returned as a null document. A configuration error or a malformed XPath expression is
 * thrown as an unchecked exception instead. The three select methods all go through evaluate,
 * which fixes the result type, and the two output methods write a DOM node to a stream or writer
 * that the caller owns.
 */
package ru.seltevo.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Статические функции для работы с DOM: создание, разбор, XPath, вывод и XSLT.
 */
public class XMLUtils
{
	/**
	 * Used only by the two parse methods, which log every exception and then swallow it.
	 */
	private static final Logger logger = Logger.getLogger( XMLUtils.class );

	/**
	 * Creates a new factory with default settings on every call; a configuration failure is
	 * rethrown as IllegalStateException, so callers need not handle a checked exception.
	 */
	public static DocumentBuilder getDocumentBuilder()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		catch( ParserConfigurationException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public static Document newDocument()
	{
		return getDocumentBuilder().newDocument();
	}

	/**
	 * Создаёт элемент и добавляет его последним потомком parent.
	 */
	public static Element newElement( Element parent, String name )
	{
		Element result = parent.getOwnerDocument().createElement( name );
		parent.appendChild( result );
		return result;
	}

	/**
	 * Документ из строки, или null, если строка не разбирается.
	 */
	public static Document parseDoc( String xml )
	{
		try
		{
			// The parser reads characters from a StringReader, so the encoding named in the text's
			// XML declaration does not decide how it is decoded.
			return getDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) );
		}
		catch( Exception e )
		{
			// Any failure ends here, including a null string or malformed XML, so callers must
			// check the result for null.
			logger.error( e.getMessage(), e );
			return null;
		}
	}

	/**
	 * Документ из потока, или null, если поток не разбирается.
	 */
	public static Document parseDocument( InputStream is )
	{
		try
		{
			return getDocumentBuilder().parse( is );
		}
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
			return null;
		}
	}

	/**
	 * Single entry point for XPath: the QName selects NODE or NODESET, and a malformed expression
	 * becomes IllegalArgumentException with the expression text as its message.
	 */
	private static Object evaluate( Node context, String xpath, QName type )
	{
		try
		{
			return XPathFactory.newInstance().newXPath().evaluate( xpath, context, type );
		}
		catch( XPathExpressionException e )
		{
			throw new IllegalArgumentException( xpath, e );
		}
	}

	/**
	 * Первый элемент, найденный по xpath, или null (в том числе при context == null).
	 */
	public static Element selectElement( Node context, String xpath )
	{
		// Lets a chain of lookups pass along a missing parent and get null back, with no XPath
		// call.
		if( context == null )
		{
			return null;
		}
		Object node = evaluate( context, xpath, XPathConstants.NODE );
		// A match that is an attribute or text node gives null, the same as no match.
		return node instanceof Element ? (Element)node : null;
	}

	/**
	 * Never returns null: a null context gives an empty list, and non-element matches are dropped.
	 */
	public static List<Element> selectElements( Node context, String xpath )
	{
		List<Element> result = new ArrayList<Element>();
		if( context != null )
		{
			NodeList nodes = (NodeList)evaluate( context, xpath, XPathConstants.NODESET );
			for( int i = 0; i < nodes.getLength(); i++ )
			{
				if( nodes.item( i ) instanceof Element )
				{
					result.add( (Element)nodes.item( i ) );
				}
			}
		}
		return result;
	}

	public static NodeList selectNodesFromDocElement( Document doc, String xpath )
	{
		// Relative paths start at the root element, not the document node, so "item" finds the
		// root's item children.
		return (NodeList)evaluate( doc.getDocumentElement(), xpath, XPathConstants.NODESET );
	}

	/**
	 * Пишет XML в поток в заданной кодировке; поток не закрывается.
	 */
	public static void serialize( Node node, OutputStream out, String encoding )
		throws TransformerException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty( OutputKeys.ENCODING, encoding );
		transformer.transform( new DOMSource( node ), new StreamResult( out ) );
	}

	/**
	 * XSLT-преобразование документа; таблица стилей загружается по URL (http: или file:).
	 */
	public static void xmlToHtml( Document doc, String xsltUrl, Writer out, String encoding )
		throws TransformerException
	{
		// The stylesheet is loaded and compiled again on each call.
		Transformer transformer = TransformerFactory.newInstance().newTransformer( new StreamSource( xsltUrl ) );
		transformer.setOutputProperty( OutputKeys.ENCODING, encoding );
		transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
	}
}
