/*
 * Fetches images from HTTP or HTTPS URLs, keeps each decoded original in a per-URL cache for one
 * hour, and returns them as Base64 PNG specs, optionally resized. getResized drives the flow.
 * getImage serves from the cache or opens a connection, and openConnectionCheckRedirects follows
 * up to five http/https redirects itself, using an SSL context built from the keystore service.
 * resizeImage then scales in halving passes and encodeImage produces the PNG text. The cache map
 * is the only state shared between calls and holds unresized images, so every size of one URL
 * comes from one download.
 */
package com.vmware.vsphere.client.vcextension;

import com.vmware.vise.util.Pair;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vsphere.client.vcextension.spec.RemoteImageSpec;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * A manager class that downloads images over HTTP(S) and caches them for future
 * requests to improve performance.
 */
public class RemoteImageManager {

   /**
    * Read timeout in milliseconds (20 seconds); it is set only on HTTPS connections.
    */
   public static final int SOCKET_TIMEOUT = 20000;

   /**
    * Connect timeout in milliseconds (five minutes), set on the first connection opened for a URL
    * in getImage.
    */
   private final static int CONNECTION_TIMEOUT = 300000;

   /**
    * Cache lifetime in milliseconds: an entry older than one hour is ignored and downloaded again.
    */
   private final static int CACHE_EXPIRE_TIMEOUT = 3600000;

   /**
    * Supplies the keystore whose certificates the HTTPS SSL context trusts; it is read again for
    * every HTTPS connection, redirected hops included.
    */
   private final KeystoreService _ksService;

   /**
    * Default verifier captured once at construction and set on each HTTPS connection.
    */
   private final HostnameVerifier _hostnameVerifier;

   private static final Log _logger = LogFactory.getLog(RemoteImageManager.class);

   /**
    * Maps a URL string to its download time in milliseconds and its decoded original image; two
    * threads missing the same URL both download it and the later put wins.
    */
   private final Map<String, Pair<Long, BufferedImage>> _imageCache;

   private RemoteImageManager(KeystoreService ksService) {
      // A null keystore service fails here with IllegalArgumentException, before any field is set.
      Validate.notNull(ksService, "extension ksService null");
      this._ksService = ksService;
      // create new cache
      _imageCache = new ConcurrentHashMap<String, Pair<Long, BufferedImage>>();
      _hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
   }

   public RemoteImageSpec get(String url) {
      // Negative sizes keep both original dimensions, so the image is only encoded, not resized.
      return getResized(url, -1, -1);
   }

   /**
    * Returns null when the download fails, the content is not a decodable image, or PNG encoding
    * fails; a SecurityException from a rejected redirect reaches the caller.
    */
   public RemoteImageSpec getResized(String url, int width, int height) {
      BufferedImage img = getImage(url);
      if (img == null) {
         return null;
      }

      // should we resize this image
      int w = width < 0 ? img.getWidth() : width;
      int h = height < 0 ? img.getHeight() : height;

      // Resizing runs when either side is given; for example, a 200x100 image with width 50 and
      // height -1 becomes 50x100.
      if (width >= 0 || height >= 0) {
         img = resizeImage(img, w, h);
      }
      String imageData = encodeImage(img);
      if (imageData != null && !imageData.isEmpty()) {
         RemoteImageSpec ris = new RemoteImageSpec();
         // The id joins the URL with the effective size, so the example above yields url|50|100
         // and two sizes of one image get distinct ids.
         ris.id = url + "|" + w + "|" + h;
         ris.imageData = imageData;
         return ris;
      } else {
         return null;
      }
   }

   /**
    * Connect to URL and return the image if content found on the URL is image content.
    * The image is cached for future requests to improve performance.
    */
   private BufferedImage getImage(String urlString) {
      // Entries missing a timestamp or an image are treated as absent.
      Pair<Long, BufferedImage> data = _imageCache.get(urlString);
      if (data != null && data.first != null && data.second != null) {
         long now = System.currentTimeMillis();
         long delta = now - data.first;

         // A fresh entry is returned directly; an expired one stays in the map until a successful
         // download replaces it.
         if (delta < CACHE_EXPIRE_TIMEOUT) {
            return data.second;
         }
      }

      BufferedImage image = null;
      URLConnection connection = null;
      InputStream stream = null;
      try {
         URL url = new URL(urlString);
         connection = url.openConnection();
         connection.setConnectTimeout(CONNECTION_TIMEOUT);

         stream = openConnectionCheckRedirects(connection);
         // ImageIO.read returns null when no reader recognizes the data, so non-image content
         // yields null and nothing is cached.
         image = ImageIO.read(stream);
      } catch (IOException e) {
         _logger.error("Unable to get InputStream from connection: " + e.getMessage());
      } catch (NoSuchAlgorithmException e) {
         _logger.error("Unable to select SSL algorithm for SSLContext: " + e.getMessage());
      } catch (KeyManagementException e) {
         _logger.error("Unable to initialize the SSL context with new thrust manager"
               + e.getMessage());
      } finally {
         // Closes the stream of the final hop whether or not decoding succeeded; closeQuietly
         // ignores a null stream.
         IOUtils.closeQuietly(stream);
      }

      if (image != null) {
         // cache the image
         long timestamp = System.currentTimeMillis();
         _imageCache.put(urlString, new Pair<Long, BufferedImage>(timestamp, image));
      }
      return image;
   }

   /*
    * Open the connection and handle redirects (at most 5, http/https only).
    */
   private InputStream openConnectionCheckRedirects(URLConnection connection) throws IOException,
                                                                             NoSuchAlgorithmException,
                                                                             KeyManagementException,
                                                                             SecurityException {
      // Counts redirects already followed; once five have been followed, a further redirect makes
      // the check below throw.
      int redirects = 0;
      InputStream inputStream = null;
      boolean redirect;
      do {
         redirect = false;
         // normally, 3xx is redirect
         if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
         }

         // HTTPS connections are also HttpURLConnections, so they get both the redirect setting
         // above and this SSL setup.
         if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            // set the read time out
            httpsConnection.setReadTimeout(SOCKET_TIMEOUT);
            httpsConnection.setHostnameVerifier(_hostnameVerifier);

            // Build an SSL context trusting the keystore of the keystore service
            // and use it for the HTTPS connection
            SSLContext sslContext = new SSLBuilder().addTrustStore(_ksService.getKeyStore())
                  .buildSSLContext().getSslContext();
            httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
         }

         // Opening the stream sends the request; with automatic redirects off, a 3xx response is
         // read here instead of followed, and its status is checked next.
         inputStream = connection.getInputStream();
         if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            int httpStatusCode = http.getResponseCode();

            if (isRedirection(httpStatusCode)) {
               URL base = http.getURL();
               // The Location header is resolved against the current URL, so a relative value such
               // as ../img.png becomes absolute.
               String loc = http.getHeaderField("Location");
               URL target = null;
               if (loc != null) {
                  target = new URL(base, loc);
               }
               http.disconnect();
               // Redirect to the new location and loop back...
               if (target == null || redirects >= 5
                     || (!target.getProtocol().equals("http") && !target.getProtocol()
                           .equals("https"))) {
                  // Thrown for a redirect with no Location header, a sixth redirect, or a target
                  // whose protocol is not http or https; it is unchecked and getImage does not
                  // catch it.
                  throw new SecurityException("illegal URL redirect");
               }

               redirect = true;
               connection = target.openConnection();
               redirects++;
            }
         }
      } while (redirect);

      return inputStream;
   }

   /**
    * Treats 300, 301, 302, 303, 305 and 307 as redirects; any other status, 304 included, ends the
    * loop and its stream is returned.
    */
   private static boolean isRedirection(int httpStatusCode) {
      return httpStatusCode == HttpURLConnection.HTTP_MULT_CHOICE
            || httpStatusCode == HttpURLConnection.HTTP_MOVED_PERM
            || httpStatusCode == HttpURLConnection.HTTP_MOVED_TEMP
            || httpStatusCode == HttpURLConnection.HTTP_SEE_OTHER
            || httpStatusCode == HttpURLConnection.HTTP_USE_PROXY
            // 307 Temporary Redirect
            || httpStatusCode == 307;
   }

   /**
    * Converts the image into a Base64-encoded PNG string
    */
   private String encodeImage(BufferedImage img) {
      // 1000 is only the initial buffer capacity; the stream grows as needed.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
      String encodedImage = null;
      try {
         ImageIO.write(img, "png", baos);
         baos.flush();
         // The PNG bytes become Base64, which is ASCII, so building the String with the default
         // charset does not change the text.
         encodedImage = new String(new Base64().encode(baos.toByteArray()));
         baos.close();
      } catch (IOException e) {
         // A failure is logged at info level and leaves encodedImage null, which getResized turns
         // into a null result.
         _logger.info("Problem doing IO: " + e.getMessage());
      }
      return encodedImage;
   }

   /**
    * Resizes the image to the given dimensions
    */
   private BufferedImage resizeImage(BufferedImage img, int width, int height) {
      // Opaque images get an RGB buffer; any other transparency gets an alpha channel so
      // transparent pixels survive resizing.
      int type = (img.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB
            : BufferedImage.TYPE_INT_ARGB;

      BufferedImage ret = img;
      int w, h;

      // Use multi-step technique: start with original size, then scale down in
      // multiple passes with drawImage() until the target size is reached; a side that is
      // smaller than the target is scaled up in one pass
      w = img.getWidth();
      h = img.getHeight();

      // Each side halves per pass but never drops below its target, and a side already at or below
      // its target jumps straight to it; the loop runs at least once. For example, 400x300 to
      // 100x50 goes 200x150, then 100x75, then 100x50.
      do {
         if (w > width) {
            w /= 2;
            if (w < width) {
               w = width;
            }
         } else {
            w = width;
         }

         if (h > height) {
            h /= 2;
            if (h < height) {
               h = height;
            }
         } else {
            h = height;
         }

         // Targets must be positive, since BufferedImage rejects a zero or negative side.
         BufferedImage tmp = new BufferedImage(w, h, type);
         Graphics2D g2 = tmp.createGraphics();
         g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
               RenderingHints.VALUE_INTERPOLATION_BILINEAR);
         // Each pass scales the previous pass's result, not the original, so a large reduction
         // happens as a series of halvings.
         g2.drawImage(ret, 0, 0, w, h, null);
         g2.dispose();

         ret = tmp;
      } while (w != width || h != height);

      return ret;
   }

}
