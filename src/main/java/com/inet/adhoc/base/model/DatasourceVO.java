/*
 * Holds a datasource's name and driver and turns them into, and back from, an XML element carrying
 * them as attributes. Instances built with the public constructor always have a non-empty name.
 * The no-argument instance starts empty and is meant to be filled by readXMLElement.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VO describing a datasource by its name and driver.
 */
public class DatasourceVO extends VO {

	private String name;
	private String driver;

	/**
	 * Leaves both fields null, so isEmpty reports true until readXMLElement fills them.
	 */
	DatasourceVO()
	{
	}

	public DatasourceVO(String name, String driver)
	{
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException( "name is null" );
		}
		this.name = name;
		// A null driver becomes "" so that equals can call driver.equals without a null check.
		this.driver = driver == null ? "" : driver;
	}

	public String getName()
	{
		return this.name;
	}

	public String getDriver()
	{
		return this.driver;
	}

	@Override
	public Element getXMLElement( Document doc, Locale locale )
	{
		Element entry = doc.createElement( AdHocXmlTag.Datasource.name() );
		entry.setAttribute( AdHocXmlAttribute.name.name(), this.name );
		entry.setAttribute( AdHocXmlAttribute.driver.name(), this.driver );
		return entry;
	}

	@Override
	public void readXMLElement( Element element )
	{
		// The DOM getAttribute returns "" for an absent attribute, so neither field becomes null
		// here.
		this.name = element.getAttribute( AdHocXmlAttribute.name.name() );
		this.driver = element.getAttribute( AdHocXmlAttribute.driver.name() );
	}

	@Override
	public DatasourceVO copy()
	{
		// Goes through the public constructor, so a copy is held to the same non-empty name rule.
		return new DatasourceVO( this.name, this.driver );
	}

	@Override
	public boolean equals( Object obj )
	{
		if (obj instanceof DatasourceVO) {
			DatasourceVO other = (DatasourceVO)obj;
			return this.name.equals( other.getName() ) && this.driver.equals( other.getDriver() );
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return this.name==null;
	}

}
