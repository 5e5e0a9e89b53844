/*
 * Checks how VSwitchElement, PortGroupElement and PNicElement turn hand-built vim25 network
 * objects into display values, setting only the fields each rule reads. The port-group and NIC
 * tests assert once before and once after filling fields into the same data object, so they expect
 * the element to read its object at each call instead of at construction.
 */
package com.vmware.vide.rse.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostNicOrderPolicy;
import com.vmware.vim25.HostNicTeamingPolicy;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostPortGroupPort;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicLinkInfo;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the inventory elements apply to the host's network data.
 */
public class ElementRulesTest {

   @Test
   public void switchUplinksAreTheNicNamesAfterThePhysicalNicKeyPrefix() {
      HostVirtualSwitch vs = new HostVirtualSwitch();
      // Both keys share the prefix "key-vim.host.PhysicalNic-"; the expected uplinks are only the
      // part after it, kept in array order.
      vs.pnic = new String[] { "key-vim.host.PhysicalNic-vmnic0", "key-vim.host.PhysicalNic-vmnic3" };
      assertEquals(Arrays.asList("vmnic0", "vmnic3"), new VSwitchElement(vs, null).getUplinks());
   }

   @Test
   public void switchWithoutPhysicalNicsHasNoUplinks() {
      // With pnic never set, the expected result is an empty list, not null.
      assertEquals(Arrays.asList(), new VSwitchElement(new HostVirtualSwitch(), null).getUplinks());
   }

   @Test
   public void portGroupCountsItsPortsAndListsTheActiveNics() {
      HostPortGroup pg = new HostPortGroup();
      pg.spec = new HostPortGroupSpec();
      pg.spec.name = "VM Network";
      pg.spec.vlanId = 12;
      PortGroupElement element = new PortGroupElement(pg, null);
      // With no ports the count is the string "0", while the missing uplinks are null, so the two
      // empty cases come back differently.
      assertEquals("0", element.getUsedPorts());
      assertNull(element.getUplinks());
      // Two empty port objects suffice, since only the length of the array is counted.
      pg.port = new HostPortGroupPort[] { new HostPortGroupPort(), new HostPortGroupPort() };
      pg.computedPolicy = new HostNetworkPolicy();
      pg.computedPolicy.nicTeaming = new HostNicTeamingPolicy();
      pg.computedPolicy.nicTeaming.nicOrder = new HostNicOrderPolicy();
      // The uplinks are read from computedPolicy.nicTeaming.nicOrder.activeNic, so every object on
      // that chain has to be set.
      pg.computedPolicy.nicTeaming.nicOrder.activeNic = new String[] { "vmnic1" };
      assertEquals("2", element.getUsedPorts());
      assertEquals(Arrays.asList("vmnic1"), element.getUplinks());
      assertEquals(Integer.valueOf(12), element.getVLanId());
   }

   @Test
   public void nicWithoutLinkHasNoSpeedOrDuplex() {
      PhysicalNic nic = new PhysicalNic();
      nic.device = "vmnic1";
      PNicElement element = new PNicElement(nic, null);
      assertNull(element.getSpeed());
      assertNull(element.getDuplex());
      nic.linkSpeed = new PhysicalNicLinkInfo();
      nic.linkSpeed.speedMb = 1000;
      assertEquals("1000 Mbps", element.getSpeed());
      // Only speedMb is set; the duplex flag left at its default reads as "Half".
      assertEquals("Half", element.getDuplex());
   }
}
