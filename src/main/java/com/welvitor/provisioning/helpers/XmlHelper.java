/*
 * Reads an XML file with JDOM and flattens it into a Hashtable whose keys are lower-cased
 * dot-separated paths and whose values come from leaf elements. The constructor parses the file
 * and keeps the document. loadXMLFile must be called afterwards; it walks each child of the root
 * through the recursive loadToDictionary.
 */
package com.welvitor.provisioning.helpers;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

public class XmlHelper	
{	
	private Document xmlDocument;    		

	// 构造函数
	public XmlHelper(String xmlFilename)
	{
		SAXBuilder builder = new SAXBuilder();
		// 禁止加载外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			// Any failure, such as a missing file or bad XML, leaves xmlDocument null, and
			// loadXMLFile then returns false.
			xmlDocument = builder.build(new FileInputStream(xmlFilename));
		} catch (Exception e) {
		}
	}

	// 载入XML文档, 前缀为空
	public boolean loadXMLFile(Hashtable ht) {
		try {
	    	int nn=0;
	    	// The root element adds no path segment; each of its children starts a path with an
	    	// empty prefix.
	    	List list=xmlDocument.getRootElement().getChildren();
	    	for(int i=0;i<list.size();i++){
		    	nn+=loadToDictionary(ht,(Element)(list.get(i)),"");
	    	}
	    	return true;
		} catch (Exception e) {
	    	return false;
		}
	}

	// 载入XML文档至map
	protected static int loadToDictionary(Hashtable ht,Element node,String parentName) {
		int nn;
		String path="", attrName, attrValue,text;
		List nodes;

		// 初始化
		nn=0;
		attrName="";
		path="";		
		nodes=node.getChildren();
		// 取得parentName
		if (parentName.length() <= 0)
			path = node.getName();
		else
			path = parentName + "." + node.getName();
		
		// 赋值key
		attrName = "key";
		if ( node.getAttributeValue(attrName) == null) {
			attrName = "name";
			if (node.getAttributeValue(attrName) == null) {
				attrName = "id";
				if (node.getAttributeValue(attrName) == null) {
					attrName = null;
				}
			}
		}

		if (attrName != null) {
			attrValue = node.getAttributeValue(attrName);
			if (parentName.length() <= 0)
				path = attrValue;
			else
				path = parentName + "." + attrValue;		
		}

		// 判断是否有子节点
		if (nodes.size() > 0) {
		    for (int i = 0; i < nodes.size(); i++) {
		    	loadToDictionary(ht,(Element) (nodes.get(i)),path);
		    }
		} else {
		    // 找value值
		    attrName = "value";
		    boolean isValuesHasChilds = false;
		    if ( node.getAttributeValue(attrName) == null) {
		    	attrName = "type";
		    	
		    	if ( node.getAttributeValue(attrName) == null) {
		    		attrName = "ref";
		    		if ( node.getAttributeValue(attrName) == null) {
		    			attrName = null;
		    			isValuesHasChilds = true;
		    		}
		    	}
		    }

		    // 赋值
		    if (attrName != null) {
				attrValue = node.getAttributeValue(attrName);
				// Keys are lower-cased, so "cfg.Port" is stored as "cfg.port", and a later leaf
				// with the same path overwrites an earlier one.
				ht.put(path.toLowerCase(),attrValue);
		    } 
		    
		    if ( isValuesHasChilds ) {
		    	// 兼容values的子节点取值
		    	if ( node.getContent().size() > 0
		    		  && node.getContent(0) != null
		    		  && node.getContent(0) instanceof Text ) {
		    		text = node.getContent(0).getValue();		    		
		    		ht.put(path.toLowerCase(),text);		    		
		    	}
		    }
		}

		return nn;
	}
}
