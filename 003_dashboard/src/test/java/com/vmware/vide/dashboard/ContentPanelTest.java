/*
 * Checks two behaviours of the panel base class through its public results. One is how
 * replaceContent fills markers in template lines and joins those lines. The other is how compareTo
 * orders ordered and unordered panels.
 */
package com.vmware.vide.dashboard;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Rules of the panel base class: template filling and the order of panels in a category. */
public class ContentPanelTest {

   @Test
   public void replaceContentFillsFirstMarkerOfEachLine() {
      Map<String, String> values = new LinkedHashMap<String, String>();
      values.put("$art.name", "SDK");
      values.put("$art.deps", "None");
      // The first line holds $art.name twice, but only the first occurrence becomes SDK. The two
      // filled lines are joined with no separator, so None| follows the second marker directly.
      String page = new ContentPanel().replaceContent(Arrays.asList("<b>$art.name</b> $art.name", "$art.deps|"), values);
      assertEquals("<b>SDK</b> $art.nameNone|", page);
   }

   static class Zeta extends ContentPanel {
   }

   static class Alpha extends ContentPanel {
   }

   @Test
   public void panelsSortByOrderThenClassName() {
      ContentPanel unordered = new Alpha();
      ContentPanel second = new Zeta();
      second.setOrder(2);
      ContentPanel first = new Zeta();
      first.setOrder(1);
      ContentPanel zeta = new Zeta();
      List<ContentPanel> panels = new ArrayList<ContentPanel>(Arrays.asList(zeta, unordered, second, first));
      // The panels with an order come first, ascending (1 before 2). The unordered ones follow by
      // class name, so Alpha goes before the unordered Zeta.
      Collections.sort(panels);
      assertEquals(Arrays.asList(first, second, unordered, zeta), panels);
   }
}
