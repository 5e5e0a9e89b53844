/*
 * Stand-in for the JSR 48 WBEM client API (javax.cim), written for this project from its callers
 * and the DMTF CIM-XML representation (DSP0201); not the published client.
 */
package javax.cim;

/**
 * A CIM data type: one of the intrinsic types, an array of one, or a reference to a class.
 */
public class CIMDataType {

	public static final int UINT8 = 1;
	public static final int SINT8 = 2;
	public static final int UINT16 = 3;
	public static final int SINT16 = 4;
	public static final int UINT32 = 5;
	public static final int SINT32 = 6;
	public static final int UINT64 = 7;
	public static final int SINT64 = 8;
	public static final int STRING = 9;
	public static final int BOOLEAN = 10;
	public static final int REAL32 = 11;
	public static final int REAL64 = 12;
	public static final int DATETIME = 13;
	public static final int REFERENCE = 14;
	public static final int CHAR16 = 15;

	/** The CIM-XML TYPE names, indexed by type code. */
	private static final String[] NAMES = { "", "uint8", "sint8", "uint16", "sint16", "uint32",
			"sint32", "uint64", "sint64", "string", "boolean", "real32", "real64", "datetime",
			"reference", "char16" };

	private final int type;
	private final boolean array;
	private final String refClassName;

	public CIMDataType(int type, boolean array) {
		this.type = type;
		this.array = array;
		this.refClassName = null;
	}

	/** A reference to the given class. */
	public CIMDataType(String refClassName) {
		this.type = REFERENCE;
		this.array = false;
		this.refClassName = refClassName;
	}

	/** The type named by a CIM-XML TYPE attribute; string when the name is missing or unknown. */
	public static CIMDataType forName(String name, boolean array) {
		for (int i = 1; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(name)) {
				return new CIMDataType(i, array);
			}
		}
		return new CIMDataType(STRING, array);
	}

	public int getType() {
		return type;
	}

	public boolean isArray() {
		return array;
	}

	public String getRefClassName() {
		return refClassName;
	}

	/** The CIM-XML TYPE name of the element type. */
	public String getName() {
		return NAMES[type];
	}

	public String toString() {
		if (type == REFERENCE) {
			return (refClassName != null ? refClassName + " " : "") + "REF";
		}
		return NAMES[type] + (array ? "[]" : "");
	}
}
