/*
 * Checks RemotePath as an IPath over an ITargetFile, built from dynamic proxies rather than a real
 * target: a unix path keeps no device, while a windows drive letter becomes the device and leaves
 * the segments.
 */
package com.vmware.vide.target.utils.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetFile;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * RemotePath as an IPath of a remote file, with windows drives split off into the device.
 */
public class RemotePathTest {

   /**
    * Each proxy answers every method with one fixed object: the target gives the type string for
    * any call, the file gives the target for getTarget and the path for everything else, so only
    * methods returning these values can be answered.
    */
   private static RemotePath path(String type, String absolutePath) {
      ITarget target = (ITarget) Proxy.newProxyInstance(ITarget.class.getClassLoader(),
            new Class<?>[] { ITarget.class }, (p, m, a) -> type);
      ITargetFile file = (ITargetFile) Proxy.newProxyInstance(ITargetFile.class.getClassLoader(),
            new Class<?>[] { ITargetFile.class },
            (p, m, a) -> m.getName().equals("getTarget") ? target : absolutePath);
      return new RemotePath(file);
   }

   @Test
   public void unixPath() {
      // "/var/log/vmkernel.log" splits into the three segments var, log and vmkernel.log.
      RemotePath p = path("ssh", "/var/log/vmkernel.log");
      assertNull(p.getDevice());
      assertTrue(p.isAbsolute());
      assertEquals(3, p.segmentCount());
      assertEquals("vmkernel.log", p.lastSegment());
      assertEquals("log", p.getFileExtension());
      assertEquals("/var/log", p.removeLastSegments(1).toString());
      assertEquals("/var/log/vmkernel.log", p.toOSString());
   }

   @Test
   public void windowsDriveBecomesDevice() {
      // the type as read back from a file, not the interned literal
      RemotePath p = path(new String("windows"), "C:\\dir\\f.txt");
      // "C:" leaves the segments, so only dir and f.txt are counted, and toOSString puts the drive
      // back with backslashes.
      assertEquals("C:", p.getDevice());
      assertEquals(2, p.segmentCount());
      assertEquals("C:\\dir\\f.txt", p.toOSString());
   }
}
