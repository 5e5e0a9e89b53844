/*
 * Unmarshals literal XML through JAXB into ArtifactList, ProviderDataList and AccountInfo, then
 * checks the values and the Artifact helpers read from them. read makes a new JAXBContext for each
 * call, rooted at the given class.
 */
package com.vmware.vide.vmwbrepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

/** The repository's XML answers as the client reads them, and the artifact rules the panels use. */
public class ArtifactListTest {

   private static Object read(Class<?> type, String xml) throws Exception {
      return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml));
   }

   @Test
   public void listingGivesArtifactsWithTagsAndPlatforms() throws Exception {
      // The first artifact carries type, size, redirect flag, one platform and three tags; the
      // second only an id.
      ArtifactList list = (ArtifactList) read(ArtifactList.class, "<artifacts><artifact><id>a1</id><name>SDK</name>"
            + "<type>DEVKIT</type><packageSizeInBytes>42</packageSizeInBytes><redirectDownload>true</redirectDownload>"
            + "<platform>lin64</platform><tag><category>OS</category><name>Linux</name><isInternal>false</isInternal></tag>"
            + "<tag><category>OS</category><name>ESXi</name><isInternal>FALSE</isInternal></tag>"
            + "<tag><category>Team</category><name>x</name><isInternal>true</isInternal></tag></artifact>"
            + "<artifact><id>a2</id></artifact></artifacts>");
      List<Artifact> arts = list.getArtifacts();
      assertEquals(2, arts.size());
      Artifact a = arts.get(0);
      assertTrue(a.IsDevKit());
      assertEquals(42, a.getPackageSizeInBytes());
      assertTrue(a.getRedirectDownload());
      // Tag names group under their category; the tag with isInternal true is left out, while
      // "FALSE" in capitals still counts as not internal.
      assertEquals("{OS=Linux, ESXi}", a.getTagValues().toString());
      // Platform matching ignores case: lin64 matches LIN64, and WIN64 does not.
      assertTrue(a.supportsPlatform("LIN64"));
      assertFalse(a.supportsPlatform("WIN64"));
      // An artifact listing no platform supports any platform.
      assertTrue(arts.get(1).supportsPlatform("WIN64"));
      // An empty root element leaves the list null, not empty.
      assertNull(((ArtifactList) read(ArtifactList.class, "<artifacts/>")).getArtifacts());
   }

   @Test
   public void providersAndSessionToken() throws Exception {
      ProviderDataList providers = (ProviderDataList) read(ProviderDataList.class, "<providerDatas>"
            + "<authenticationProvider><id>vmdev</id><displayName>Partner</displayName></authenticationProvider>"
            + "</providerDatas>");
      assertEquals("vmdev", providers.getProviders().get(0).getId());
      assertEquals("Partner", providers.getProviders().get(0).getDisplayName());
      AccountInfo info = (AccountInfo) read(AccountInfo.class, "<accountInfo><sessionToken>t1</sessionToken></accountInfo>");
      assertEquals("t1", info.getSessionToken());
   }
}
