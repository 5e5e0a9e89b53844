package com.vmware.vide.deploy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utilities {
   /**
    * The elements of a that are not in b, in the order of a.
    */
   public static String[] getDifference(String[] a, String[] b) {
      List<String> others = Arrays.asList(b);
      List<String> diff = new ArrayList<String>();
      for (String s : a) {
         if (!others.contains(s)) {
            diff.add(s);
         }
      }
      return diff.toArray(new String[diff.size()]);
   }
}
