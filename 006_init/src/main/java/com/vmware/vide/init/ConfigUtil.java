package com.vmware.vide.init;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ConfigUtil {

	/**
	 * Find a String value corresponding to id, searching maps, lists and
	 * plain strings.
	 * @param storage - this can be a map or an array parsed from YAML
	 * @param id
	 * @return the value found, or null
	 */
	public static String lookupString(Object storage, String id) {
		String ret = null;
		try {
			// Null storage matches no branch, so the result is null. Other types, such as Integer
			// or Boolean values, also give null.
			if (storage instanceof Map<?, ?>) {
				Map<String, Object> rawinfo = (Map<String, Object>) storage;
				if (storage != null && rawinfo.containsKey(id)) {
					Object rawvalue = rawinfo.get(id);
					// Only a String stored directly under id is returned. Nested maps or lists
					// under id are not searched, and other keys are never descended into.
					if (rawvalue instanceof String) {
						return (String) rawvalue;
					}
				}
			} else if (storage instanceof ArrayList<?>) {
				// List elements are searched in order, recursively. The first non-null result
				// wins, so an earlier element shadows later ones.
				ArrayList<Object> arrstorage = (ArrayList<Object>) storage;
				for ( int i = 0 ; i < arrstorage.size() ; i++ ) {
					ret = lookupString(arrstorage.get(i), id);
					if (ret != null) {
						return ret;
					}
				}
				
			} else if (storage instanceof String) {
				// A bare string is returned whatever id is. This lets a list of plain strings
				// yield its first entry.
				return (String)storage;
			}
		} catch (Exception e) {
			// Any failure is reported and the method returns null.
			System.err.println("unable to find a string value for " + id);
		}
		
		return ret;
	}

	/**
	 * Looks up the value of the node corresponding to id and compares it to
	 * expectedvalue. If the two strings match, this function will return true.
	 * This function will return false if the node is missing as well as when
	 * can't be matched with expected value
	 * 
	 * @param rawinfo
	 * @param id
	 * @param expectedvalue
	 *            - String expected value
	 * @param casesensitive
	 *            - check for case sensistive or case insensitive comparison of
	 *            strings
	 * @return
	 */
	public static boolean lookupBoolean(Object rawinfo, String id,
			String expectedvalue, boolean casesensitive) {
		String ret = lookupString(rawinfo, id);
		if (ret == null) {
			return false;
		}
		if (casesensitive) {
			if (ret.equals(expectedvalue)) {
				return true;
			}
		} else {
			// expectedvalue must not be null here, or this throws. The comparison ignores case
			// either way.
			if (ret.equalsIgnoreCase(expectedvalue.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list of objects whose key matches with the given id.  
	 * @param storage
	 * @param id
	 * @return
	 */
	public static ArrayList<Object> lookupList(Object storage, String id) {
		ArrayList<Object> info = new ArrayList<Object>();
		try {
			if (storage instanceof Map<?, ?>) {
				Map<String, Object> rawinfo = (Map<String, Object>) storage;
	
				Iterator<?> itr = rawinfo.keySet().iterator();
	
				while (itr.hasNext()) {
					Object key = itr.next();
					// Map keys are unique, so each map adds at most one element. A null value
					// under id is still added.
					if (key instanceof String && key.equals(id)) {
						info.add(rawinfo.get(id));
	
					}
				}
				return info;
			} else if (storage instanceof ArrayList<?>) {
				ArrayList<Object> arrstorage = (ArrayList<Object>) storage;
				for ( int i = 0 ; i < arrstorage.size() ; i++ ) {
					// Nested lists are flattened into one result. Strings and other leaf values
					// contribute nothing.
					ArrayList<Object> lst = lookupList(arrstorage.get(i), id);
					if ( lst != null && lst.size() > 0 ) {
						info.addAll( lst);
					}
				}
				return info;
			
			}
		} catch (Exception e) {
			System.err.println("unable to find a string value for " + id);
		}
		
		// Always a list, possibly empty, never null.
		return info;
	}

}
