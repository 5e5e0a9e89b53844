/*
 * Stand-in for the CIM-XML encoding inside the SBLIM CIM client, written for this project from the
 * DMTF CIM-XML representation (DSP0201); not the published client. Shared by the stand-in client
 * (WBEMClientCIMXML) and the stand-in CIM server (stubs/cim).
 */
package org.sblim.cimclient.internal.wbem;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes the CIM-XML elements of classes, instances, paths and values.
 */
public class CIMXMLCodec {

	public static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">";

	private CIMXMLCodec() {
	}

	// ---- reading ----

	public static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml))
				.getDocumentElement();
	}

	/** The element children with the given tag, or all of them for a null tag. */
	public static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	public static Element child(Element parent, String tag) {
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The first descendant with the given tag, depth first. */
	public static Element find(Element parent, String tag) {
		for (Element e : children(parent, null)) {
			Element found = tag.equals(e.getTagName()) ? e : find(e, tag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** The namespace of a LOCALNAMESPACEPATH, e.g. "root/cimv2". */
	public static String namespace(Element localNamespacePath) {
		StringBuilder sb = new StringBuilder();
		for (Element ns : children(localNamespacePath, "NAMESPACE")) {
			sb.append(sb.length() > 0 ? "/" : "").append(ns.getAttribute("NAME"));
		}
		return sb.toString();
	}

	/**
	 * A path element (INSTANCEPATH, LOCALINSTANCEPATH, INSTANCENAME, CLASSPATH, LOCALCLASSPATH,
	 * CLASSNAME); the parts it lacks come from base.
	 */
	public static CIMObjectPath readPath(Element e, CIMObjectPath base) {
		String host = base.getHost(), port = base.getPort(), ns = base.getNamespace();
		Element nsPath = child(e, "NAMESPACEPATH");
		Element local = nsPath != null ? child(nsPath, "LOCALNAMESPACEPATH")
				: child(e, "LOCALNAMESPACEPATH");
		if (nsPath != null) {
			host = child(nsPath, "HOST").getTextContent().trim();
			port = null;
		}
		if (local != null) {
			ns = namespace(local);
		}
		Element name = e.getTagName().equals("INSTANCENAME") || e.getTagName().equals("CLASSNAME")
				? e : child(e, "INSTANCENAME") != null ? child(e, "INSTANCENAME")
				: child(e, "CLASSNAME");
		if (name.getTagName().equals("CLASSNAME")) {
			return new CIMObjectPath(base.getScheme(), host, port, ns, name.getAttribute("NAME"), null);
		}
		CIMObjectPath keybase = new CIMObjectPath(base.getScheme(), host, port, ns, null, null);
		List<CIMProperty> keys = new ArrayList<CIMProperty>();
		for (Element kb : children(name, "KEYBINDING")) {
			Element kv = child(kb, "KEYVALUE");
			if (kv != null) {
				String type = attr(kv, "TYPE");
				String valueType = attr(kv, "VALUETYPE");
				String text = kv.getTextContent();
				CIMDataType t = type != null ? CIMDataType.forName(type, false)
						: "boolean".equals(valueType) ? new CIMDataType(CIMDataType.BOOLEAN, false)
						: !"numeric".equals(valueType) ? new CIMDataType(CIMDataType.STRING, false)
						: new CIMDataType(text.matches(".*[.eE].*") ? CIMDataType.REAL64
								: CIMDataType.SINT64, false);
				keys.add(new CIMProperty(kb.getAttribute("NAME"), t, value(text, t.getType()), true,
						false, null));
			} else {
				CIMObjectPath ref = readPath(children(child(kb, "VALUE.REFERENCE"), null).get(0),
						keybase);
				keys.add(new CIMProperty(kb.getAttribute("NAME"),
						new CIMDataType(ref.getObjectName()), ref, true, false, null));
			}
		}
		return new CIMObjectPath(base.getScheme(), host, port, ns, name.getAttribute("CLASSNAME"),
				keys.toArray(new CIMProperty[keys.size()]));
	}

	/**
	 * In this stub uint64 text becomes a BigInteger, every other integer type a Long, real32 a
	 * Double, and datetime and char16 stay as the raw String. The javax.cim API instead uses
	 * UnsignedInteger8, UnsignedInteger16, UnsignedInteger32 and UnsignedInteger64, Byte, Short,
	 * Integer, Long, Float, CIMDateTime and Character for these types.
	 */
	private static Object value(String text, int type) {
		switch (type) {
		case CIMDataType.BOOLEAN:
			return Boolean.valueOf(text.trim().equalsIgnoreCase("TRUE"));
		case CIMDataType.UINT64:
			return new BigInteger(text.trim());
		case CIMDataType.REAL32:
		case CIMDataType.REAL64:
			return Double.valueOf(text.trim());
		case CIMDataType.STRING:
		case CIMDataType.DATETIME:
		case CIMDataType.CHAR16:
		case CIMDataType.REFERENCE:
			return text;
		default:
			return Long.valueOf(text.trim());
		}
	}

	/** The value of a VALUE, VALUE.ARRAY or VALUE.REFERENCE element. */
	public static Object readValue(Element e, CIMDataType type, CIMObjectPath base) {
		if (e == null) {
			return null;
		}
		if (e.getTagName().equals("VALUE.REFERENCE")) {
			return readPath(children(e, null).get(0), base);
		}
		if (e.getTagName().equals("VALUE.ARRAY")) {
			List<Object> items = new ArrayList<Object>();
			for (Element item : children(e, null)) {
				items.add(item.getTagName().equals("VALUE")
						? value(item.getTextContent(), type.getType()) : null);
			}
			return items.toArray();
		}
		return value(e.getTextContent(), type.getType());
	}

	private static CIMQualifier[] readQualifiers(Element parent) {
		List<CIMQualifier> list = new ArrayList<CIMQualifier>();
		for (Element q : children(parent, "QUALIFIER")) {
			Element v = child(q, "VALUE") != null ? child(q, "VALUE") : child(q, "VALUE.ARRAY");
			CIMDataType type = CIMDataType.forName(attr(q, "TYPE"),
					v != null && v.getTagName().equals("VALUE.ARRAY"));
			list.add(new CIMQualifier(q.getAttribute("NAME"), type, readValue(v, type, null),
					"true".equalsIgnoreCase(attr(q, "PROPAGATED"))));
		}
		return list.toArray(new CIMQualifier[list.size()]);
	}

	private static boolean isTrue(CIMQualifier[] qualifiers, String name) {
		for (CIMQualifier q : qualifiers) {
			if (q.getName().equalsIgnoreCase(name) && Boolean.TRUE.equals(q.getValue())) {
				return true;
			}
		}
		return false;
	}

	/** The PROPERTY, PROPERTY.ARRAY and PROPERTY.REFERENCE children of a class or instance. */
	private static List<CIMProperty> readProperties(Element parent, boolean declared,
			Set<String> keyNames, CIMObjectPath base) {
		List<CIMProperty> list = new ArrayList<CIMProperty>();
		for (Element p : children(parent, null)) {
			String tag = p.getTagName();
			if (!tag.startsWith("PROPERTY")) {
				continue;
			}
			CIMDataType type = tag.equals("PROPERTY.REFERENCE")
					? new CIMDataType(attr(p, "REFERENCECLASS"))
					: CIMDataType.forName(attr(p, "TYPE"), tag.equals("PROPERTY.ARRAY"));
			Element v = child(p, tag.equals("PROPERTY.REFERENCE") ? "VALUE.REFERENCE"
					: tag.equals("PROPERTY.ARRAY") ? "VALUE.ARRAY" : "VALUE");
			String name = p.getAttribute("NAME");
			// Of a property's qualifiers only Key is consulted, and the rest are dropped. A class
			// property read here therefore carries no qualifiers, unlike a javax.cim
			// CIMClassProperty, which keeps the qualifiers it was declared with.
			boolean key = isTrue(readQualifiers(p), "Key") || keyNames.contains(name.toLowerCase());
			boolean propagated = "true".equalsIgnoreCase(attr(p, "PROPAGATED"));
			Object value = readValue(v, type, base);
			list.add(declared
					? new CIMClassProperty(name, type, value, key, propagated, attr(p, "CLASSORIGIN"))
					: new CIMProperty(name, type, value, key, propagated, attr(p, "CLASSORIGIN")));
		}
		return list;
	}

	public static CIMClass readClass(Element c, CIMObjectPath path) {
		CIMQualifier[] qualifiers = readQualifiers(c);
		List<CIMProperty> props = readProperties(c, true, new HashSet<String>(), path);
		boolean association = isTrue(qualifiers, "Association");
		boolean keyed = false;
		for (CIMProperty p : props) {
			association |= p.getDataType().getType() == CIMDataType.REFERENCE;
			keyed |= p.isKey();
		}
		List<CIMMethod> methods = new ArrayList<CIMMethod>();
		for (Element m : children(c, "METHOD")) {
			List<CIMParameter> params = new ArrayList<CIMParameter>();
			for (Element p : children(m, null)) {
				if (p.getTagName().startsWith("PARAMETER")) {
					boolean ref = p.getTagName().startsWith("PARAMETER.REF");
					params.add(new CIMParameter(p.getAttribute("NAME"), ref
							? new CIMDataType(attr(p, "REFERENCECLASS"))
							: CIMDataType.forName(attr(p, "TYPE"), p.getTagName().endsWith("ARRAY"))));
				}
			}
			methods.add(new CIMMethod(m.getAttribute("NAME"), CIMDataType.forName(attr(m, "TYPE"),
					false), params.toArray(new CIMParameter[params.size()]),
					"true".equalsIgnoreCase(attr(m, "PROPAGATED")), attr(m, "CLASSORIGIN")));
		}
		CIMObjectPath classpath = new CIMObjectPath(path.getScheme(), path.getHost(),
				path.getPort(), path.getNamespace(), c.getAttribute("NAME"), null);
		return new CIMClass(classpath, attr(c, "SUPERCLASS"), qualifiers,
				props.toArray(new CIMClassProperty[props.size()]),
				methods.toArray(new CIMMethod[methods.size()]), association, keyed);
	}

	public static CIMInstance readInstance(Element i, CIMObjectPath path) {
		Set<String> keyNames = new HashSet<String>();
		for (CIMProperty key : path.getKeys()) {
			keyNames.add(key.getName().toLowerCase());
		}
		List<CIMProperty> props = readProperties(i, false, keyNames, path);
		return new CIMInstance(path, props.toArray(new CIMProperty[props.size()]));
	}

	/**
	 * One item of an IRETURNVALUE: a class name or instance name (CIMObjectPath), a CLASS
	 * (CIMClass), or a VALUE.NAMEDINSTANCE / VALUE.OBJECTWITHPATH (CIMInstance or CIMClass).
	 */
	public static Object readObject(Element e, CIMObjectPath base) {
		String tag = e.getTagName();
		if (tag.equals("CLASS")) {
			return readClass(e, base);
		}
		if (tag.equals("VALUE.NAMEDINSTANCE") || tag.equals("VALUE.OBJECTWITHPATH")) {
			List<Element> parts = children(e, null);
			CIMObjectPath path = readPath(parts.get(0), base);
			return parts.get(1).getTagName().equals("CLASS") ? readClass(parts.get(1), path)
					: readInstance(parts.get(1), path);
		}
		return readPath(e, base);
	}

	// ---- writing ----

	public static String esc(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;"
					: c == '"' ? "&quot;" : String.valueOf(c));
		}
		return sb.toString();
	}

	private static String text(Object value) {
		return value instanceof Boolean ? (((Boolean) value) ? "TRUE" : "FALSE")
				: esc(value.toString());
	}

	public static void writeNamespace(StringBuilder sb, String namespace) {
		sb.append("<LOCALNAMESPACEPATH>");
		for (String part : namespace.split("/")) {
			sb.append("<NAMESPACE NAME=\"").append(esc(part)).append("\"/>");
		}
		sb.append("</LOCALNAMESPACEPATH>");
	}

	public static void writeClassName(StringBuilder sb, String name) {
		sb.append("<CLASSNAME NAME=\"").append(esc(name)).append("\"/>");
	}

	/** A VALUE, VALUE.ARRAY or VALUE.REFERENCE; nothing for null. */
	public static void writeValue(StringBuilder sb, Object value) {
		if (value instanceof Object[]) {
			sb.append("<VALUE.ARRAY>");
			for (Object item : (Object[]) value) {
				sb.append(item == null ? "<VALUE.NULL/>" : "<VALUE>" + text(item) + "</VALUE>");
			}
			sb.append("</VALUE.ARRAY>");
		} else if (value instanceof CIMObjectPath) {
			sb.append("<VALUE.REFERENCE>");
			writePath(sb, (CIMObjectPath) value);
			sb.append("</VALUE.REFERENCE>");
		} else if (value != null) {
			sb.append("<VALUE>").append(text(value)).append("</VALUE>");
		}
	}

	public static void writeInstanceName(StringBuilder sb, CIMObjectPath path) {
		sb.append("<INSTANCENAME CLASSNAME=\"").append(esc(path.getObjectName())).append("\">");
		for (CIMProperty key : path.getKeys()) {
			sb.append("<KEYBINDING NAME=\"").append(esc(key.getName())).append("\">");
			int type = key.getDataType().getType();
			if (key.getValue() instanceof CIMObjectPath) {
				writeValue(sb, key.getValue());
			} else {
				sb.append("<KEYVALUE VALUETYPE=\"").append(type == CIMDataType.BOOLEAN ? "boolean"
						: type <= CIMDataType.SINT64 || type == CIMDataType.REAL32
								|| type == CIMDataType.REAL64 ? "numeric" : "string")
						.append("\" TYPE=\"").append(key.getDataType().getName()).append("\">")
						.append(text(key.getValue())).append("</KEYVALUE>");
			}
			sb.append("</KEYBINDING>");
		}
		sb.append("</INSTANCENAME>");
	}

	/**
	 * An INSTANCEPATH when the path names a host and namespace, a LOCALINSTANCEPATH when it names
	 * a namespace only, else an INSTANCENAME.
	 */
	public static void writePath(StringBuilder sb, CIMObjectPath path) {
		String ns = path.getNamespace();
		// A path without keys is still written as an INSTANCENAME with no KEYBINDING. DSP0201
		// writes class paths as CLASSPATH, LOCALCLASSPATH or CLASSNAME instead.
		if (path.getHost() != null && ns != null) {
			sb.append("<INSTANCEPATH><NAMESPACEPATH><HOST>").append(esc(path.getHost()))
					.append("</HOST>");
			writeNamespace(sb, ns);
			sb.append("</NAMESPACEPATH>");
			writeInstanceName(sb, path);
			sb.append("</INSTANCEPATH>");
		} else if (ns != null) {
			sb.append("<LOCALINSTANCEPATH>");
			writeNamespace(sb, ns);
			writeInstanceName(sb, path);
			sb.append("</LOCALINSTANCEPATH>");
		} else {
			writeInstanceName(sb, path);
		}
	}

	private static void writeQualifiers(StringBuilder sb, CIMQualifier[] qualifiers) {
		for (CIMQualifier q : qualifiers) {
			sb.append("<QUALIFIER NAME=\"").append(esc(q.getName())).append("\" TYPE=\"")
					.append(q.getDataType().getName()).append("\"")
					.append(q.isPropagated() ? " PROPAGATED=\"true\">" : ">");
			writeValue(sb, q.getValue());
			sb.append("</QUALIFIER>");
		}
	}

	private static void writeProperty(StringBuilder sb, CIMProperty p, boolean qualifiers,
			boolean classOrigin) {
		CIMDataType type = p.getDataType();
		String tag = type.getType() == CIMDataType.REFERENCE ? "PROPERTY.REFERENCE"
				: type.isArray() ? "PROPERTY.ARRAY" : "PROPERTY";
		sb.append("<").append(tag).append(" NAME=\"").append(esc(p.getName())).append("\"");
		sb.append(type.getType() == CIMDataType.REFERENCE
				? " REFERENCECLASS=\"" + esc(type.getRefClassName()) + "\""
				: " TYPE=\"" + type.getName() + "\"");
		if (classOrigin && p.getOriginClass() != null) {
			sb.append(" CLASSORIGIN=\"").append(esc(p.getOriginClass())).append("\"");
		}
		sb.append(p.isPropagated() ? " PROPAGATED=\"true\">" : ">");
		// Key is the only qualifier this stub writes for a property, rebuilt from isKey() with a
		// fixed boolean type. DSP0201 lets a PROPERTY element carry any QUALIFIER elements.
		if (qualifiers && p.isKey()) {
			writeQualifiers(sb, new CIMQualifier[] { new CIMQualifier("Key",
					new CIMDataType(CIMDataType.BOOLEAN, false), Boolean.TRUE, p.isPropagated()) });
		}
		writeValue(sb, p.getValue());
		sb.append("</").append(tag).append(">");
	}

	/** A CLASS with every element the given class holds. */
	public static void writeClass(StringBuilder sb, CIMClass c, boolean qualifiers,
			boolean classOrigin) {
		sb.append("<CLASS NAME=\"").append(esc(c.getName())).append("\"");
		sb.append(c.getSuperClassName() != null
				? " SUPERCLASS=\"" + esc(c.getSuperClassName()) + "\">" : ">");
		if (qualifiers) {
			CIMQualifier[] list = new CIMQualifier[c.getQualifierCount()];
			for (int i = 0; i < list.length; i++) {
				list[i] = c.getQualifier(i);
			}
			writeQualifiers(sb, list);
		}
		for (int i = 0; i < c.getPropertyCount(); i++) {
			writeProperty(sb, c.getProperty(i), qualifiers, classOrigin);
		}
		for (int i = 0; i < c.getMethodCount(); i++) {
			CIMMethod m = c.getMethod(i);
			sb.append("<METHOD NAME=\"").append(esc(m.getName())).append("\" TYPE=\"")
					.append(m.getDataType().getName()).append("\"");
			if (classOrigin && m.getOriginClass() != null) {
				sb.append(" CLASSORIGIN=\"").append(esc(m.getOriginClass())).append("\"");
			}
			sb.append(m.isPropagated() ? " PROPAGATED=\"true\">" : ">");
			for (CIMParameter p : m.getParameters()) {
				CIMDataType type = p.getDataType();
				sb.append(type.getType() == CIMDataType.REFERENCE
						? "<PARAMETER.REFERENCE NAME=\"" + esc(p.getName()) + "\" REFERENCECLASS=\""
								+ esc(type.getRefClassName()) + "\"/>"
						: "<PARAMETER" + (type.isArray() ? ".ARRAY" : "") + " NAME=\""
								+ esc(p.getName()) + "\" TYPE=\"" + type.getName() + "\"/>");
			}
			sb.append("</METHOD>");
		}
		sb.append("</CLASS>");
	}

	public static void writeInstance(StringBuilder sb, CIMInstance inst, boolean classOrigin) {
		sb.append("<INSTANCE CLASSNAME=\"").append(esc(inst.getClassName())).append("\">");
		for (CIMProperty p : inst.getProperties()) {
			writeProperty(sb, p, false, classOrigin);
		}
		sb.append("</INSTANCE>");
	}
}
