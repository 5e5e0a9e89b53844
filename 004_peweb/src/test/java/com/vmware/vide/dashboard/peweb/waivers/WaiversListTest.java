/*
 * Unit test that unmarshals a small waivers document with JAXB and checks the mapping. The
 * component type comes from an attribute, waived tests and releases are nested lists, categories
 * are derived from the tests, and waivers are sortable.
 */
package com.vmware.vide.dashboard.peweb.waivers;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

/** The waivers file as the panel reads it: component types, waivers, waived tests and releases. */
public class WaiversListTest {

   @Test
   public void readsWaiversWithTestsAndReleases() throws Exception {
      // Two waivers sit under one component type. Id 10 has two tests sharing the Reliability
      // category and one release. Id 9 has only a short description and is placed second, so
      // sorting has to move it.
      String xml = "<waivers><componentType name='Storage'>"
            + "<waiver id='10' productType='ESXi' certType='IO'><shortDesc>Long reset</shortDesc>"
            + "<tests><test><name>LongReset</name><category>Reliability</category><sessionType>IO</sessionType></test>"
            + "<test><name>Reset2</name><category>Reliability</category><sessionType>IO</sessionType></test></tests>"
            + "<releases><release><description>ESXi</description><version>6.7</version><type>GA</type>"
            + "<update>U1</update></release></releases></waiver>"
            + "<waiver id='9'><shortDesc>Queue</shortDesc></waiver></componentType></waivers>";
      WaiversList list = (WaiversList) JAXBContext.newInstance(WaiversList.class).createUnmarshaller()
            .unmarshal(new StringReader(xml));
      WaiversByCompType comp = list.getWaivers().get(0);
      assertEquals("Storage", comp.getCompType());
      List<WaiverData> waivers = comp.getWaiverList();
      WaiverData w = waivers.get(0);
      assertEquals("IO", w.getWaivedTests().get(0).getSessionType());
      // Categories are filled only by this call; both tests say Reliability, so the set holds that
      // single value.
      w.setCategories();
      assertEquals(Collections.singleton("Reliability"), w.getCategories());
      ReleaseData r = w.getWaivedReleases().get(0);
      assertEquals("ESXi 6.7 GA U1", r.getDescription() + " " + r.getVersion() + " " + r.getType() + " " + r.getUpdate());
      // Sorts in place on WaiverData's natural order. Waiver 9 ends ahead of 10, so the order is
      // not a plain string comparison of ids, where "10" sorts before "9". It is not the short
      // description either, since "Long reset" sorts before "Queue".
      Collections.sort(waivers);
      assertEquals("9", waivers.get(0).getId());
   }
}
