/*
 * Test HTTP server that answers registered paths with generated PNG images or 302 redirects, and
 * counts every request it handles. Paths are added with png or redirect, each of which returns the
 * localhost URL to fetch. size decodes a fetched Base64 image back to its dimensions so tests can
 * check resizing. The server starts in the constructor and stops in close.
 */
package com.vmware.vsphere.client.vcextension;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** An HTTP server on a free loopback port serving PNG images and redirects. */
public class IconServer implements AutoCloseable {
   public final AtomicInteger requests = new AtomicInteger();
   private final HttpServer _server;

   public IconServer() throws IOException {
      // Port 0 lets the system pick a free port, and binding to loopback keeps the server local; a
      // backlog of 0 uses the system default.
      _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      _server.start();
   }

   /** The URL of the path on this server, reached as "localhost" or the given host. */
   public String url(String host, String path) {
      // The port is read from the bound address, so URLs built for another host name only reach
      // this server if that name resolves to loopback.
      return "http://" + host + ":" + _server.getAddress().getPort() + path;
   }

   public String png(String path, int width, int height) throws IOException {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // The blank ARGB image is encoded once; each request to the path is served the same bytes
      // and counted, so tests can tell cache hits from fetches.
      ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", png);
      _server.createContext(path, exchange -> {
         requests.incrementAndGet();
         exchange.sendResponseHeaders(200, png.size());
         exchange.getResponseBody().write(png.toByteArray());
         exchange.close();
      });
      return url("localhost", path);
   }

   public String redirect(String path, String location) {
      _server.createContext(path, exchange -> {
         requests.incrementAndGet();
         exchange.getResponseHeaders().add("Location", location);
         // A length of -1 sends the 302 with no body.
         exchange.sendResponseHeaders(302, -1);
         exchange.close();
      });
      return url("localhost", path);
   }

   /** The width and height of a Base64-encoded PNG. */
   public static int[] size(String imageData) throws IOException {
      // The data is Base64-decoded first and then read as an image, so the result is the PNG's own
      // width and height.
      BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(imageData)));
      return new int[] { image.getWidth(), image.getHeight() };
   }

   @Override
   public void close() {
      // stop(0) closes the server without waiting for open exchanges.
      _server.stop(0);
   }
}
