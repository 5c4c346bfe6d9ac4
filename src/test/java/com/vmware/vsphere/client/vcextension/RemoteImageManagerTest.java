/*
 * Exercises the RemoteImageManager bean from a freshly wired TestBundle against a local
 * IconServer. The tests cover Base64 PNG results, their ids, caching of repeat fetches, resizing
 * in both directions, the limit on redirects and a missing image. Each test gets a new bundle and
 * server, and both are closed after it.
 */
package com.vmware.vsphere.client.vcextension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.vmware.vsphere.client.vcextension.spec.RemoteImageSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RemoteImageManagerTest {
   private TestBundle _bundle;
   private IconServer _icons;
   private RemoteImageManager _images;

   @Before
   public void setUp() throws Exception {
      _bundle = new TestBundle();
      _icons = new IconServer();
      _images = _bundle.bean(RemoteImageManager.class);
   }

   @After
   public void tearDown() {
      _icons.close();
      _bundle.close();
   }

   @Test
   public void getGivesThePngInBase64AndServesRepeatsFromTheCache() throws Exception {
      String url = _icons.png("/icon.png", 20, 10);
      RemoteImageSpec image = _images.get(url);
      assertEquals(url + "|20|10", image.id);
      assertArrayEquals(new int[] { 20, 10 }, IconServer.size(image.imageData));

      assertEquals(url + "|20|10", _images.get(url).id);
      // Only one request reached the server for two gets, so the second was answered from the
      // cache.
      assertEquals(1, _icons.requests.get());
   }

   @Test
   public void getResizedScalesDownAndUp() throws Exception {
      // A 100x64 source comes back as exactly 16x16, so resizing does not keep the aspect ratio.
      RemoteImageSpec down = _images.getResized(_icons.png("/big.png", 100, 64), 16, 16);
      assertArrayEquals(new int[] { 16, 16 }, IconServer.size(down.imageData));

      RemoteImageSpec up = _images.getResized(_icons.png("/small.png", 8, 8), 16, 32);
      // The id carries the requested size, 16x32, not the 8x8 source size.
      assertEquals(_icons.url("localhost", "/small.png") + "|16|32", up.id);
      assertArrayEquals(new int[] { 16, 32 }, IconServer.size(up.imageData));
   }

   @Test
   public void followsAtMostFiveRedirects() throws Exception {
      String target = _icons.png("/target.png", 4, 4);
      // Each hop redirects to the previous URL. After i=5 the chain
      // hop5→hop4→hop3→hop2→hop1→target.png holds five redirects and still succeeds, while after
      // i=6 it holds six and is refused.
      for (int i = 1; i <= 6; i++) {
         target = _icons.redirect("/hop" + i, target);
         if (i == 5) {
            // The id uses the URL asked for, here hop5, with the final image's size 4x4.
            assertEquals(target + "|4|4", _images.get(target).id);
         }
      }
      try {
         _images.get(target);
         fail("a sixth redirect is refused");
      } catch (SecurityException expected) {
      }
   }

   @Test
   public void noImageGivesNull() throws Exception {
      // A path with no registered context gets an error response from the HTTP server, which the
      // manager reports as null.
      assertNull(_images.get(_icons.url("localhost", "/missing.png")));
   }
}
