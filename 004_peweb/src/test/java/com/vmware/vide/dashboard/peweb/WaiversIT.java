/*
 * Integration test that fetches the global waivers from the service and writes them to a temporary
 * XML file with the same JAXB pretty printer. It then drives a WaiversPanel through three clicks
 * (list, product, details) and checks the HTML after each click.
 */
package com.vmware.vide.dashboard.peweb;

import static org.junit.Assert.assertTrue;

import com.vmware.vide.dashboard.peweb.waivers.WaiversList;
import com.vmware.vide.utils.xml.JaxbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

/**
 * The waivers panel's job against the portal stand-in (SR_PROXY_SERVER_NAME / SR_PROXY_SERVER_PORT):
 * the global waivers are fetched and written as the download job does, then listed by product
 * type and shown in detail.
 */
public class WaiversIT {

   @Test
   public void downloadedWaiversAreListedAndShown() throws Exception {
      // The test is skipped, not failed, when this variable is unset, because getGlobalWaivers has
      // nothing to connect to.
      Assume.assumeNotNull(System.getenv("SR_PROXY_SERVER_NAME"));
      WaiversList list = CertWaiverService.getGlobalWaivers();
      File file = new File(Files.createTempDirectory("waivers").toFile(), "waivers.xml");
      try (OutputStream out = new FileOutputStream(file)) {
         JaxbUtils.toPrettyXml(WaiversList.class, out, list, false);
      }
      WaiversPanel panel = new WaiversPanel();
      panel.init();
      // Points the panel at the file just written, after init and before any click reads the
      // waivers.
      panel.setWaiversFile(file.getPath());
      panel.handleClick(WaiversPanel.LINK_LIST_WAIVERS);
      String html = panel.getHtml();
      assertTrue(html, html.contains(WaiversPanel.LINK_WAIVERS_PRODUCT + "Storage Adapter"));
      // The listed HTML carries the raw space, but this click passes it %20-encoded, so the test
      // expects the panel to accept the encoded form.
      panel.handleClick(WaiversPanel.LINK_WAIVERS_PRODUCT + "Storage%20Adapter");
      html = panel.getHtml();
      // The cell text >99< must appear before >101<, so the product's waivers are listed by
      // ascending id, and the header must report two.
      assertTrue(html, html.indexOf(">99<") < html.indexOf(">101<") && html.contains("2 available"));
      panel.handleClick(WaiversPanel.LINK_WAIVER_DETAILS + "101");
      html = panel.getHtml();
      // These three strings are expected in the details of waiver 101: a waived test, a release
      // update and the waiver's text.
      assertTrue(html, html.contains("LongReset") && html.contains("U1") && html.contains("Re-run it alone."));
   }
}
