/*
 * Represents one node of an XML tree: a kind code, an optional name, attributes, child nodes,
 * optional text and a parent link, and writes the subtree back as XML text. addNode both appends a
 * child and sets its parent, so trees built through it are linked both ways. Nodes start out
 * sharing one empty child vector and one empty attribute table, which are replaced by private ones
 * on the first addNode or setAttributeValue. getNodeString and getNodeStream walk the tree alike,
 * emitting a node's tag, then its children, then its own escaped content.
 */
package soldario.trans;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ParsedXML implements Serializable
{
	static final long serialVersionUID = 2124265255152784128L;
	
	/**
	 * Kinds other than ROOT are distinct bits (TAG 1, DOCTYPE 2, CHARDATA 4, CDSECTION 8, PI 16,
	 * COMMENT 32), so they can be ORed into a mask for elements(int); ROOT is 0 and matches no
	 * mask.
	 */
	public static final int ROOT = 0;
	public static final int TAG = 1;
	public static final int DOCTYPE = TAG << 1;
	public static final int CHARDATA = TAG << 2;
	public static final int CDSECTION = TAG << 3;
	public static final int PI = TAG << 4;
	public static final int COMMENT = TAG << 5;
	/**
	 * Shared placeholders for nodes without children or attributes; addNode and setAttributeValue
	 * replace them instead of filling them.
	 */
	private static final Vector emptyvec = new Vector();
	private static final Hashtable emptyhash = new Hashtable();
	private int type;
	private String name = null;
	private Hashtable attributes = emptyhash;
	private Vector elements = emptyvec;
	private String content = null;
	private ParsedXML parentNode = null;
	
	public ParsedXML(int t)
	{
		type = t;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getTypeName()
	{
		switch (type)
		{
			case ROOT:
				return "root";
			case TAG:
				return "tag";
			case DOCTYPE:
				return "dtd";
			case CHARDATA:
				return "text";
			case CDSECTION:
				return "cdata";
			case PI:
				return "pi";
			case COMMENT:
				return "comment";
			default:
				return "unknown";
		}
	}

	public void setName(String n)
	{
		name = n;
	}

	public void setContent(String c)
	{
		content = c;
	}

	public String getName()
	{
		return name;
	}
	
	public String getContent()
	{
		return content;
	}
	
	public boolean isEmpty()
	{
		if (elements.size() == 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Also points the child's parent at this node; the child is not removed from any earlier
	 * parent's list.
	 */
	public void addNode(ParsedXML pnode)
	{
		if (elements == emptyvec)
		{
			elements = new Vector();
		}
		elements.addElement(pnode);
		pnode.setParentNode(this);
	}
	
	public void setParentNode(ParsedXML pNode)
	{
		parentNode = pNode;
	}
	
	public ParsedXML getParentNode()
	{
		return parentNode;
	}	

	public Enumeration elements()
	{
		return elements.elements();
	}
	
	public void deleteChildren()
	{
		elements.removeAllElements();
	}	

	public void deleteChild(ParsedXML childNode)
	{
		if (elements != emptyvec)
		{
			elements.removeElement(childNode);
		}
	}
	
	/**
	 * Returns a snapshot of the children whose kind shares a bit with typeMask: TAG|CHARDATA,
	 * which is 5, keeps tags and text and drops comments.
	 */
	public Enumeration elements(int typeMask)
	{
		Vector v = new Vector();
		Enumeration e = elements();
		while (e.hasMoreElements())
		{
			ParsedXML pn = (ParsedXML) e.nextElement();
			
			if ((typeMask & pn.getType()) != 0)
			{
				v.addElement(pn);
			}
		}
		return v.elements();
	}

	/**
	 * null resets to the shared empty table; a non-null table is kept by reference, so later
	 * changes the caller makes to it appear in this node.
	 */
	public void setAttributes(Hashtable ht)
	{
		if (ht == null)
		{
			attributes = emptyhash;
		}
		else
		{
			attributes = ht;
		}
	}

	public Enumeration attributes()
	{
		return  attributes.keys();
	}

	public String getAttribute(String a)
	{
		return (String) attributes.get(a);
	}	

	public String getXmlString()
	{
		return "<?xml version=\"1.0\" encoding='UTF-8'?>" + getNodeString();
	}

	/**
	 * The encoding name serves both the declaration and the writer; closing the writer also closes
	 * the caller's stream.
	 */
	public void getXmlStream(OutputStream outputStream, String encoding) throws IOException
	{
		String xmlString = "<?xml version=\"1.0\" encoding='" + encoding + "'?>" + getNodeString();
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, encoding);
		
		outputStreamWriter.write(xmlString, 0, xmlString.length());
		outputStreamWriter.flush();
		outputStreamWriter.close();
	}
	
	public void setAttributeValue(String attrName, String attrValue)
	{
		if ((attrName != null) && (attrValue != null))
		{
			// the shared empty table must not be written to
			if (attributes == null || attributes == emptyhash)
			{
				attributes = new Hashtable();
			}
			attributes.put(attrName, attrValue);
		}
	}
	
	/**
	 * With name item, attribute id=7 and content a<b this gives <item id="7" >a&lt;b</item>; the
	 * attribute text always begins with a space and puts one after each pair, so a node without
	 * attributes prints <item >. A node without a name emits only its children and content, and
	 * CDATA content is wrapped but not escaped.
	 */
	public String getNodeString()
	{
		StringBuffer nodeBuffer = new StringBuffer();
		String name = getName();
		String content = getContent();
		Enumeration attributes = attributes();
		Enumeration elements = elements();
		
		String attributesString = getAttributesString(attributes);
		
		if (name != null)
		{
			nodeBuffer.append("<");
			nodeBuffer.append(name);
			nodeBuffer.append(attributesString);
			nodeBuffer.append(">");
		}
		while (elements.hasMoreElements())
		{
			ParsedXML childNode = (ParsedXML) elements.nextElement();
			nodeBuffer.append(childNode.getNodeString());
		}
		
		if ((content != null) && (type == CDSECTION))
		{
			nodeBuffer.append("<![CDATA[" + getContent() + "]]>");
		}
		else if (content != null)
		{
			nodeBuffer.append(getNodeContentString());
		}
		
		if (name != null)
		{
			nodeBuffer.append("</" + name + ">");
			
		}
		
		return nodeBuffer.toString();
	}
	
	/**
	 * Writes the same text as getNodeString piece by piece to the writer and neither flushes nor
	 * closes it.
	 */
	public void getNodeStream(OutputStreamWriter outputStreamWriter) throws IOException
	{
		String name = getName();
		String content = getContent();
		Enumeration attributes = attributes();
		Enumeration elements = elements();
		String attributesString = getAttributesString(attributes);
		
		if (name != null)
		{
			String openTag = "<" + name + attributesString + ">";
			outputStreamWriter.write(openTag, 0, openTag.length());
		}
		while (elements.hasMoreElements())
		{
			ParsedXML childNode = (ParsedXML) elements.nextElement();
			childNode.getNodeStream(outputStreamWriter);
		}
		String nodeContent = "";
		
		if ((content != null) && (type == CDSECTION))
		{
			nodeContent = "<![CDATA[" + getContent() + "]]>";
		}
		else if (content != null)
		{
			nodeContent = getNodeContentString();
		}
		
		outputStreamWriter.write(nodeContent, 0, nodeContent.length());
		if (name != null)
		{
			String closeTag = "</" + name + ">";
			outputStreamWriter.write(closeTag, 0, closeTag.length());
		}
	}

	private String getAttributesString(Enumeration attributes)
	{
		StringBuffer attributeBuffer = new StringBuffer(" ");
		
		while (attributes.hasMoreElements())
		{
			String attributeName = (String) attributes.nextElement();
			String attributeValue = getAttribute(attributeName);
			
			// & is escaped first so the ampersands that the later entities introduce are not
			// escaped again.
			attributeValue = replaceString(attributeValue, "&", "&amp;");
			attributeValue = replaceString(attributeValue, "\"", "&quot;");
			attributeValue = replaceString(attributeValue, "'", "&apos;");
			attributeValue = replaceString(attributeValue, "<", "&lt;");
			attributeValue = replaceString(attributeValue, ">", "&gt;");
			
			attributeBuffer.append(attributeName + "=\"" + attributeValue + "\" ");
		}
		return attributeBuffer.toString();
	}
	
	/**
	 * Returns a copy, so adding or removing keys on the result leaves this node unchanged.
	 */
	public Hashtable getAttributes()
	{
		return (Hashtable) attributes.clone();
	}
	
	/**
	 * Case-insensitive and returns the last match, or null: children "Item" then "ITEM" yield the
	 * second. Nameless children never match, since equalsIgnoreCase(null) is false.
	 */
	public ParsedXML getChildByName(String childNodeName)
	{
		ParsedXML childNode = null;
		
		if (elements != null)
		{
			for (int i = 0; i < elements.size(); i++)
			{
				ParsedXML childNodeForVector = (ParsedXML) elements.elementAt(i);
				
				if (childNodeName.equalsIgnoreCase(childNodeForVector.getName()))
				{
					childNode = childNodeForVector;
				}
			}
		}
		
		return childNode;
	}	

	public Enumeration getChildrenByName(String childNodeName)
	{
		Vector childNodes = new Vector();
		if (elements != null)
		{
			for (int i = 0; i < elements.size(); i++)
			{
				ParsedXML childNode = (ParsedXML) elements.elementAt(i);
				if (childNodeName.equalsIgnoreCase(childNode.getName()))
				{
					childNodes.addElement(childNode);
				}
			}
		}
		return childNodes.elements();
	}
	
	public ParsedXML getFirstChild()
	{
		ParsedXML childNode = null;
		
		if ((elements != null) && (elements.size() > 0))
		{
			childNode = (ParsedXML) elements.elementAt(0);
		}
		return childNode;
	}
	
	private String getNodeContentString()
	{
		String content = getContent();
		
		content = replaceString(content, "&", "&amp;");
		content = replaceString(content, "\"", "&quot;");
		content = replaceString(content, "'", "&apos;");
		content = replaceString(content, "<", "&lt;");
		content = replaceString(content, ">", "&gt;");
		
		return content;
	}
	
	/**
	 * Replaces occurrences left to right, resuming each search at the match index plus the
	 * replaced string's length, which for "&" skips the inserted ampersand: "a&b&c" becomes
	 * "a&amp;b&amp;c".
	 */
	private String replaceString(String inputString, String stringToBeReplaced, String replacedWith)
	{
		String outputString = inputString;
		
		if (inputString != null)
		{
			int index = inputString.indexOf(stringToBeReplaced);
			
			if (index > -1)
			{
				while (index > -1)
				{
					StringBuffer outputStringBuffer = new StringBuffer();
					outputStringBuffer.append(inputString.substring(0, index));
					outputStringBuffer.append(replacedWith);
					outputStringBuffer.append(inputString.substring(index + stringToBeReplaced.length()));
					inputString = outputStringBuffer.toString();
					index = inputString.indexOf(stringToBeReplaced,	index + stringToBeReplaced.length());
				}
				outputString = inputString;
			}
		}
		
		return outputString;
	}
	
	/**
	 * Counts children of every kind, text and comment nodes included.
	 */
	public int getChildCount()
	{
		return elements.size();
	}
}
