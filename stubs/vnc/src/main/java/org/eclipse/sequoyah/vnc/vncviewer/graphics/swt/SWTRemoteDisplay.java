/* Stand-in for the Eclipse Sequoyah VNC viewer API: written from the calls the project makes. */
package org.eclipse.sequoyah.vnc.vncviewer.graphics.swt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.sequoyah.vnc.utilities.logger.ILogger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A view-only RFB (VNC) client drawn on a canvas: protocol 3.3 or 3.8, no or VNC authentication,
 * raw encoding.
 */
public class SWTRemoteDisplay extends Canvas {
   private final ILogger logger;
   private Socket socket;
   private DataInputStream in;
   private DataOutputStream out;
   private Thread reader;
   private ImageData frame;
   private Image image;
   private String desktopName;
   private volatile boolean active;

   public SWTRemoteDisplay(Composite parent, int style, ILogger logger) {
      super(parent, style | SWT.DOUBLE_BUFFERED);
      this.logger = logger;
      addPaintListener(e -> {
         if (image != null) {
            e.gc.drawImage(image, 0, 0);
         }
      });
      addDisposeListener(e -> {
         stop();
         if (image != null) {
            image.dispose();
         }
      });
   }

   /**
    * Connects (on the calling thread) to host:port, e.g. protocolVersion "VNC 3.8", and starts
    * reading the screen in the background. A null password allows only servers without
    * authentication.
    */
   public synchronized void start(String host, int port, String protocolVersion, String password, boolean shared)
      throws IOException {
      stop();
      socket = new Socket(host, port);
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
      byte[] version = new byte[12];
      in.readFully(version);
      logger.info("VNC server " + new String(version, StandardCharsets.US_ASCII).trim());
      boolean v38 = protocolVersion == null || protocolVersion.contains("3.8");
      out.write((v38 ? "RFB 003.008\n" : "RFB 003.003\n").getBytes(StandardCharsets.US_ASCII));
      int security;
      if (v38) {
         int count = in.readUnsignedByte();
         if (count == 0) {
            throw new IOException("VNC server refused: " + readString());
         }
         byte[] types = new byte[count];
         in.readFully(types);
         security = 0;
         for (byte t : types) {
            if (t == 1 || t == 2 && password != null && security != 1) {
               security = t;
            }
         }
         if (security == 0) {
            throw new IOException("No supported VNC security type");
         }
         out.writeByte(security);
      } else {
         security = in.readInt();
      }
      if (security == 2) {
         byte[] challenge = new byte[16];
         in.readFully(challenge);
         out.write(encrypt(challenge, password == null ? "" : password));
      }
      if (security == 2 || v38) {
         if (in.readInt() != 0) {
            throw new IOException("VNC authentication failed" + (v38 ? ": " + readString() : ""));
         }
      }
      out.writeByte(shared ? 1 : 0);
      int width = in.readUnsignedShort();
      int height = in.readUnsignedShort();
      in.readFully(new byte[16]);
      desktopName = readString();
      // 32 bits per pixel, depth 24, little endian, true colour, red at 16, green at 8, blue at 0
      out.write(new byte[] { 0, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
      out.write(new byte[] { 2, 0, 0, 1, 0, 0, 0, 0 });
      frame = new ImageData(width, height, 24, new PaletteData(0xff0000, 0xff00, 0xff));
      requestUpdate(false);
      active = true;
      reader = new Thread(this::readLoop, "VNC " + host + ":" + port);
      reader.setDaemon(true);
      reader.start();
   }

   private String readString() throws IOException {
      byte[] b = new byte[in.readInt()];
      in.readFully(b);
      return new String(b, StandardCharsets.UTF_8);
   }

   private void requestUpdate(boolean incremental) throws IOException {
      out.writeByte(3);
      out.writeByte(incremental ? 1 : 0);
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(frame.width);
      out.writeShort(frame.height);
      out.flush();
   }

   private void readLoop() {
      try {
         while (active) {
            int type = in.readUnsignedByte();
            if (type == 0) {
               in.readByte();
               int rects = in.readUnsignedShort();
               for (int r = 0; r < rects; r++) {
                  int x = in.readUnsignedShort(), y = in.readUnsignedShort();
                  int w = in.readUnsignedShort(), h = in.readUnsignedShort();
                  if (in.readInt() != 0) {
                     throw new IOException("Unsupported VNC encoding");
                  }
                  byte[] pixels = new byte[w * h * 4];
                  in.readFully(pixels);
                  for (int i = 0; i < w * h; i++) {
                     int p = (pixels[i * 4] & 0xff) | (pixels[i * 4 + 1] & 0xff) << 8 | (pixels[i * 4 + 2] & 0xff) << 16;
                     frame.setPixel(x + i % w, y + i / w, p);
                  }
               }
               getDisplay().asyncExec(this::showFrame);
               requestUpdate(true);
            } else if (type == 1) {
               in.readByte();
               in.readUnsignedShort();
               in.readFully(new byte[in.readUnsignedShort() * 6]);
            } else if (type == 3) {
               in.readFully(new byte[3]);
               readString();
            } else if (type != 2) {
               throw new IOException("Unknown VNC message " + type);
            }
         }
      } catch (Exception e) {
         if (active) {
            logger.error("VNC connection ended", e);
         }
      } finally {
         active = false;
      }
   }

   private void showFrame() {
      if (isDisposed()) {
         return;
      }
      if (image != null) {
         image.dispose();
      }
      image = new Image(getDisplay(), frame);
      redraw();
   }

   /** VNC authentication: the challenge encrypted with DES, keyed by the password with bits reversed. */
   private static byte[] encrypt(byte[] challenge, String password) throws IOException {
      byte[] key = new byte[8];
      byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
      for (int i = 0; i < 8 && i < pw.length; i++) {
         key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
      }
      try {
         Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
         des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
         return des.doFinal(challenge);
      } catch (Exception e) {
         throw new IOException(e);
      }
   }

   public boolean isActive() {
      return active;
   }

   public String getDesktopName() {
      return desktopName;
   }

   public int getScreenWidth() {
      return frame == null ? 0 : frame.width;
   }

   public int getScreenHeight() {
      return frame == null ? 0 : frame.height;
   }

   /** The colour of a screen pixel as 0xRRGGBB, as last received. */
   public int getPixel(int x, int y) {
      return frame.getPixel(x, y);
   }

   public synchronized void stop() {
      active = false;
      if (socket != null) {
         try {
            socket.close();
         } catch (IOException e) {
            // already closed
         }
         socket = null;
      }
   }
}
