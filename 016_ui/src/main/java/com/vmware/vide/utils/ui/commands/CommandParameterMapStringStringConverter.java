/*
 * Converts a command parameter between a map of strings and one string of key=value items joined
 * by form-feed characters. Parsing splits on form feeds and then on the first '=' of each item.
 * Formatting writes only entries whose key and value are both strings and whose key has no '='.
 */
package com.vmware.vide.utils.ui.commands;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractParameterValueConverter;
import org.eclipse.core.commands.ParameterValueConversionException;

/**
 * Converts command parameters between a map of strings and a string of
 * form-feed separated {@code key=value} items.
 */
public class CommandParameterMapStringStringConverter extends AbstractParameterValueConverter {

   private static final String SEP = "\f";
   private static final char DIV = '=';
   
   public CommandParameterMapStringStringConverter() {
      // empty
   }
   
   public Object convertToObject(String value)
         throws ParameterValueConversionException {
      Map<String, String> m = new HashMap<String, String>();
      // The string is split on form feeds, and empty pieces are skipped below. For example
      // "a=1\fb\fc=x=y" gives {a=1, b=null, c=x=y}; a repeated key keeps its last value.
      String items[] = value.split(SEP);
      for(String item : items) {
         if(!item.isEmpty()) {
            int index = item.indexOf(DIV);
            String key = item;
            String val = null;
            // An item without '=' becomes a key mapped to null.
            if(index != -1) {
               key = item.substring(0, index);
               val = item.substring(index + 1);
            }
            m.put(key, val);
         }
      }
      return m;
   }

   public String convertToString(Object object)
         throws ParameterValueConversionException {
      StringBuilder sb = new StringBuilder();
      // Anything that is not a Map, and every entry with a non-String key or value (null
      // included), is dropped, so the result can be an empty string.
      if(object instanceof Map<?, ?>) {
         Map<?, ?> m = (Map<?, ?>) object;
         for(Map.Entry<?, ?> entry : m.entrySet()) {
            Object k = entry.getKey();
            if(k instanceof String) {
               if(((String) k).indexOf(DIV) == -1) {
                  Object v = entry.getValue();
                  if(v instanceof String) {
                     // The separator goes only between items, never before the first one or after
                     // the last one.
                     if(sb.length() != 0) {
                        sb.append(SEP);
                     }
                     sb.append((String) k).append(DIV).append((String) v);
                  }
               }
            }
         }
      }
      return sb.toString();
   }
}
