/* Stand-in for an ESXi / vCenter vSphere API (vim25 SOAP) endpoint: a plain server for the calls the project makes through yavijava. */
package com.vmware.vide.stubs.esx;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The remote consoles of the VMs: while a VM is powered on with RemoteDisplay.vnc.enabled, an RFB
 * 3.8 server (no authentication, raw encoding) on its RemoteDisplay.vnc.port shows a still screen
 * with the VM's name.
 */
class VncConsoles {
   private static final int WIDTH = 640;
   private static final int HEIGHT = 400;
   private final Map<String, ServerSocket> servers = new HashMap<String, ServerSocket>();

   synchronized void update(Inventory inventory, Inventory.Mo vm, boolean poweredOn) {
      String id = vm.mor.getVal();
      String port = inventory.extraConfig(vm, "RemoteDisplay.vnc.port");
      boolean wanted = poweredOn && "true".equals(inventory.extraConfig(vm, "RemoteDisplay.vnc.enabled")) && port != null;
      ServerSocket current = servers.get(id);
      if (current != null && (!wanted || current.getLocalPort() != Integer.parseInt(port))) {
         close(current);
         servers.remove(id);
         current = null;
      }
      if (wanted && current == null) {
         try {
            ServerSocket server = new ServerSocket(Integer.parseInt(port), 5, InetAddress.getLoopbackAddress());
            servers.put(id, server);
            String name = (String) vm.props.get("name");
            Thread t = new Thread(() -> accept(server, name), "vnc-" + name);
            t.setDaemon(true);
            t.start();
         } catch (IOException e) {
            System.err.println("Cannot open the console of " + vm.props.get("name") + " on port " + port + ": " + e);
         }
      }
   }

   synchronized void stopAll() {
      for (ServerSocket s : servers.values()) {
         close(s);
      }
      servers.clear();
   }

   private static void close(ServerSocket s) {
      try {
         s.close();
      } catch (IOException e) {
         // closed already
      }
   }

   private static void accept(ServerSocket server, String name) {
      while (!server.isClosed()) {
         try {
            Socket client = server.accept();
            Thread t = new Thread(() -> serve(client, name), "vnc-client-" + name);
            t.setDaemon(true);
            t.start();
         } catch (IOException e) {
            return;
         }
      }
   }

   private static void serve(Socket socket, String name) {
      try (Socket s = socket) {
         DataInputStream in = new DataInputStream(s.getInputStream());
         DataOutputStream out = new DataOutputStream(s.getOutputStream());
         out.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
         byte[] version = new byte[12];
         in.readFully(version);
         boolean v38 = new String(version, StandardCharsets.US_ASCII).startsWith("RFB 003.008");
         if (v38) {
            out.write(new byte[] { 1, 1 });
            in.readUnsignedByte();
            out.writeInt(0);
         } else {
            // Any version other than 3.8 gets the 3.3 form: the server-chosen security type 1
            // (None) as a 32-bit word and no SecurityResult. RFC 6143 gives 3.7 viewers the list
            // form instead.
            out.writeInt(1);
         }
         in.readUnsignedByte();
         out.writeShort(WIDTH);
         out.writeShort(HEIGHT);
         out.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
         byte[] title = name.getBytes(StandardCharsets.UTF_8);
         out.writeInt(title.length);
         out.write(title);
         out.flush();
         byte[] screen = screen(name);
         while (true) {
            int type = in.readUnsignedByte();
            if (type == 0) {
               // SetPixelFormat is read and dropped, so frames keep the 32-bit format announced in
               // ServerInit. RFC 6143 has a server switch to the pixel format the client asks for.
               in.readFully(new byte[19]);
            } else if (type == 2) {
               in.readByte();
               // SetEncodings is read and dropped; only raw rectangles are ever sent, whatever
               // encodings the viewer lists.
               in.readFully(new byte[in.readUnsignedShort() * 4]);
            } else if (type == 3) {
               boolean incremental = in.readUnsignedByte() != 0;
               in.readFully(new byte[8]);
               if (!incremental) {
                  // the screen never changes, so incremental requests are left unanswered
                  out.writeByte(0);
                  out.writeByte(0);
                  out.writeShort(1);
                  out.writeShort(0);
                  out.writeShort(0);
                  out.writeShort(WIDTH);
                  out.writeShort(HEIGHT);
                  out.writeInt(0);
                  out.write(screen);
                  out.flush();
               }
            } else if (type == 4) {
               // Key and pointer events are consumed without effect, so typing or clicking never
               // changes the screen.
               in.readFully(new byte[7]);
            } else if (type == 5) {
               in.readFully(new byte[5]);
            } else if (type == 6) {
               in.readFully(new byte[3]);
               // Client cut text is read and discarded.
               in.readFully(new byte[in.readInt()]);
            } else {
               return;
            }
         }
      } catch (IOException e) {
         // the viewer went away
      }
   }

   /** The console picture, as 32-bit little-endian pixels (blue, green, red, unused). */
   private static byte[] screen(String name) {
      BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(0x1d4f91));
      g.fillRect(0, 0, WIDTH, HEIGHT);
      g.setColor(Color.WHITE);
      g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
      g.drawString(name, 40, 180);
      g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
      g.drawString(name + " login: _", 40, 230);
      g.dispose();
      byte[] pixels = new byte[WIDTH * HEIGHT * 4];
      for (int y = 0; y < HEIGHT; y++) {
         for (int x = 0; x < WIDTH; x++) {
            int rgb = image.getRGB(x, y);
            int i = (y * WIDTH + x) * 4;
            pixels[i] = (byte) rgb;
            pixels[i + 1] = (byte) (rgb >> 8);
            pixels[i + 2] = (byte) (rgb >> 16);
         }
      }
      return pixels;
   }
}
