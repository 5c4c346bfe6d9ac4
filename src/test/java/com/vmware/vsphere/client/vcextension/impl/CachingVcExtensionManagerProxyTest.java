/*
 * Tests CachingVcExtensionManagerProxy against in-memory VC servers, each on a random GUID. Each
 * server records the thread of every getExtensionList call, so the tests can count server loads
 * and see which thread did them. A server given no keys throws when its list is read, to show how
 * a failed load is reported. The proxy shares a two-thread executor that is shut down after each
 * test.
 */
package com.vmware.vsphere.client.vcextension.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.vmware.vim.binding.vim.Extension;

import example.host.InMemoryVcServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

public class CachingVcExtensionManagerProxyTest {
   /**
    * Cache misses can be loaded on these threads, which is what the thread checks in the tests
    * rely on.
    */
   private final ExecutorService _executor = Executors.newFixedThreadPool(2);
   private final CachingVcExtensionManagerProxy _proxy =
         new CachingVcExtensionManagerProxy(_executor, "/META-INF/vcextension-ehcache.xml");
   /**
    * Maps each server GUID to the threads that called getExtensionList on it, one entry per call.
    */
   private final Map<String, List<Thread>> _calls = new HashMap<>();

   @After
   public void tearDown() {
      _executor.shutdownNow();
   }

   /** A server on a new GUID with these extensions (null: a null entry); with none it fails. */
   private String server(String... keys) {
      // A random GUID gives each server its own cache key, so no earlier test's entry can answer
      // for it.
      String guid = "g-" + UUID.randomUUID();
      // A copy-on-write list, because calls can be recorded from executor threads while the test
      // thread reads them.
      List<Thread> calls = new CopyOnWriteArrayList<>();
      _calls.put(guid, calls);
      InMemoryVcServer server = new InMemoryVcServer(guid, "https://vc/sdk", "k", "en", "c") {
         @Override
         public Extension[] getExtensionList() {
            calls.add(Thread.currentThread());
            if (keys.length == 0) {
               throw new IllegalStateException("server down");
            }
            return super.getExtensionList();
         }
      };
      for (String key : keys) {
         Extension extension = new Extension();
         extension.key = key;
         // A null key registers a null entry in the server's extension list rather than an
         // extension.
         server.addExtension(key == null ? null : extension, null);
      }
      return guid;
   }

   private static List<String> keys(List<Extension> extensions) {
      return extensions.stream().map(Extension::getKey).collect(Collectors.toList());
   }

   @Test
   public void cachesACopyOfEachListAndFiltersItByKey() {
      // The server list is [a, null, b]. Asking for {a, x} gives only a, because x is absent and
      // the null entry never matches.
      String guid = server("a", null, "b");
      assertEquals(List.of("a"), keys(_proxy.getExtensionsForServer(guid, Set.of("a", "x"))));
      List<Extension> all = _proxy.getAllExtensionsForServers(Set.of(guid)).get(guid);
      assertEquals(List.of("a", "b"), keys(all));
      // Clearing the returned list does not change later answers, so the cache keeps its own copy.
      all.clear();
      // Results follow the server's list order, a then b, not the order of the key set.
      assertEquals(List.of("a", "b"), keys(_proxy.getExtensionsForServer(guid, Set.of("b", "a"))));
      // Three lookups loaded the server once, so the first call filled the cache and the others
      // were hits.
      assertEquals(1, _calls.get(guid).size());
   }

   @Test
   public void loadsSeveralMissesOnTheExecutorNextToTheHits() {
      String cached = server("a"), other = server("b"), down = server();
      // This first call loads and caches cached, so the later bulk call finds it as a hit.
      _proxy.getExtensionsForServer(cached, Set.of("a"));
      Map<String, List<Extension>> all = _proxy.getAllExtensionsForServers(Set.of(cached, other, down));
      assertEquals(3, all.size());
      assertEquals(List.of("a"), keys(all.get(cached)));
      assertEquals(List.of("b"), keys(all.get(other)));
      // The failing server still has an entry, an empty list, so the map has all three GUIDs.
      assertEquals(List.of(), all.get(down));
      assertEquals(1, _calls.get(cached).size());
      for (String guid : List.of(other, down)) {
         assertEquals(1, _calls.get(guid).size());
         // Each miss was loaded exactly once and on a thread other than the test's own, that is,
         // on the executor.
         assertNotEquals(Thread.currentThread(), _calls.get(guid).get(0));
      }
   }

   @Test
   public void refusesNullOrEmptyGuidsAndEmptyKeySetsNeverReachTheServer() {
      String guid = server("a");
      // Arrays.asList is used because List.of rejects a null element.
      for (String bad : Arrays.asList(null, "")) {
         Set<String> guids = new HashSet<>(Arrays.asList(guid, bad));
         // A set holding one valid GUID and one bad GUID is refused as a whole.
         assertThrows(IllegalArgumentException.class, () -> _proxy.getAllExtensionsForServers(guids));
         assertThrows(IllegalArgumentException.class, () -> _proxy.getExtensionsForServer(bad, Set.of("a")));
      }
      assertEquals(List.of(), _proxy.getExtensionsForServer(guid, Set.of()));
      assertEquals(Map.of(), _proxy.getAllExtensionsForServers(Set.of()));
      // No call reached the server: bad GUIDs are refused before any load, and empty key or GUID
      // sets return empty results without a load.
      assertEquals(0, _calls.get(guid).size());
   }

   @Test(expected = IllegalArgumentException.class)
   public void missingCacheConfigStopsConstruction() {
      // A cache configuration path that cannot be found makes the constructor throw
      // IllegalArgumentException.
      new CachingVcExtensionManagerProxy(_executor, "/META-INF/missing-ehcache.xml");
   }
}
