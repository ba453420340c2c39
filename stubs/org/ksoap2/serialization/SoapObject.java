// Stand-in for ksoap2's SoapObject: the request element, its namespace and its parameters.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
	public final String namespace, name;
	public final List<PropertyInfo> properties = new ArrayList<>();
	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}
	public void addProperty(PropertyInfo pi)
	{
		properties.add(pi);
	}
	public String toString()
	{
		// Builds the request XML here, whereas ksoap2's toString gives a name{prop=value; }
		// summary.
		StringBuilder xml = new StringBuilder("<" + name + " xmlns=\"" + namespace + "\">");
		for (PropertyInfo p : properties)
			xml.append("<" + p.name + ">" + String.valueOf(p.value).replace("&", "&amp;").replace("<", "&lt;") + "</" + p.name + ">");
		return xml + "</" + name + ">";
	}
}
