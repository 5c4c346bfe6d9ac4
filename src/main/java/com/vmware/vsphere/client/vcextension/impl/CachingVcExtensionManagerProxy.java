package com.vmware.vsphere.client.vcextension.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.vcextension.common.VcExtensionManagerProxy;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The purpose of this class is to cache the list of VC extensions for each VC server.
 * Caching is implemented using ehCache library.
 */
public class CachingVcExtensionManagerProxy implements VcExtensionManagerProxy {
   private static final Log _logger = LogFactory.getLog(CachingVcExtensionManagerProxy.class);
   private final SelfPopulatingCache _cache;
   private final ExecutorService _taskExecutor;

   /**
    * Ctor.
    *
    * @param taskExecutor - executor service to be used for retrieval of VC extensions. Shouldn't
    * be null.
    *
    * @param cacheConfigPath - path to the location of a configuration XML file contributed to
    * ehCache. Cannot be null.
    */
   public CachingVcExtensionManagerProxy(ExecutorService taskExecutor, String cacheConfigPath) {
      Validate.notNull(taskExecutor, "Executor service");
      Validate.notNull(cacheConfigPath, "Configuration path");

      // The path is resolved relative to this class's location on the classpath. A leading "/"
      // starts at the classpath root. A missing resource stops construction here instead of
      // leaving the proxy without a cache.
      URL cacheConfig = getClass().getResource(cacheConfigPath);
      if (cacheConfig == null) {
         throw new IllegalArgumentException("Cache configuration not found at '" + cacheConfigPath + "'");
      }
      _cache = createCache(cacheConfig);
      _taskExecutor = taskExecutor;
   }

   @Override
   public Map<String, List<Extension>> getAllExtensionsForServers(Set<String> serverGuids) {
      // Every GUID is checked before any lookup, so one null or empty GUID rejects the whole call.
      // An empty set returns an immutable empty map without touching the cache.
      Validate.notNull(serverGuids, "Server GUIDs");
      for (String serverGuid : serverGuids) {
         validateServerGuid(serverGuid);
      }

      if (serverGuids.isEmpty()) {
         return Collections.emptyMap();
      }
      return getExtensionsInternal(serverGuids);
   }

   @Override
   public List<Extension> getExtensionsForServer(String serverGuid, Set<String> extensionKeys) {
      validateServerGuid(serverGuid);
      Validate.notNull(extensionKeys, "Extension key set");
      // An empty key set returns before the cache or the server is queried. Keys with no
      // registered extension are simply absent from the result, and matches keep the order of the
      // cached list.
      if (extensionKeys.isEmpty()) {
         return Collections.emptyList();
      }

      // retrieve the extensions of interest
      Set<String> serverGuids = new HashSet<String>(1);
      serverGuids.add(serverGuid);
      Map<String, List<Extension>> extensions = getExtensionsInternal(serverGuids);

      // A single GUID is never loaded through the executor, so the interrupt path that drops
      // misses cannot apply here and the entry is always present.
      assert (extensions.size() == 1) : "Unexpected size of returned map";
      assert (extensions.containsKey(serverGuid)) : "Server entry missing in returned map";

      List<Extension> result = new ArrayList<Extension>(extensionKeys.size());
      for (Extension extension : extensions.get(serverGuid)) {
         assert (extension != null) : "Unexpected null extension in cache entry value";
         if (extensionKeys.contains(extension.getKey())) {
            result.add(extension);
         }
      }

      return result;
   }

   private void validateServerGuid(String serverGuid) {
      Validate.notNull(serverGuid, "Server GUID");
      if (serverGuid.isEmpty()) {
         throw new IllegalArgumentException("Server GUID is an empty string");
      }
   }

   /**
    * Creates an ehCache object with the specified configuration.
    */
   private SelfPopulatingCache createCache(URL cacheConfigLocation) {
      assert (cacheConfigLocation != null) : "Cache config URI null";

      _logger.info("Loading cache configuration from " + cacheConfigLocation);
      // CacheManager.create hands back the shared singleton manager, so the cache may already
      // exist when another proxy is built. It is added only when absent, which avoids a
      // duplicate-name failure.
      final CacheManager cacheManager = CacheManager.create(cacheConfigLocation);
      final String cacheName = "vcExtensionManagerCache";
      if (!cacheManager.cacheExists(cacheName)) {
         cacheManager.addCache(cacheName);
      }

      // Wrapping the cache in SelfPopulatingCache makes a get on an absent key call
      // ExtensionLoader. Concurrent gets for the same GUID wait for that one load instead of each
      // querying the server.
      return new SelfPopulatingCache(cacheManager.getCache(cacheName), new ExtensionLoader());
   }

   /**
    * Retrieves all extensions for a set of server GUIDs.
    *
    * @param serverGuids - the server GUIDs to be queried. Should be non-null and not contain null elements.
    */
   private Map<String, List<Extension>> getExtensionsInternal(Set<String> serverGuids) {
      assert (CollectionUtils.isNotEmpty(serverGuids)) : "null or empty server set";

      // map of available VC extenions by server GUID
      Map<String, List<Extension>> result = new HashMap<String, List<Extension>>(serverGuids.size());

      /*
       *  the existing cache entries are collected first; entries missing from the cache
       *  are loaded afterwards by ExtensionLoader.createEntry through "_cache.get(key)".
       */
      Set<String> cacheHits = new HashSet<String>();
      Map<Object, Element> cachedElements = Collections.emptyMap();
      // Holding the lock makes eviction, hit detection and getAll one step for all callers of this
      // method, so a key counted as a hit is still present when getAll reads it. Misses are loaded
      // outside the lock so that slow server calls don't serialize unrelated requests.
      synchronized (_cache) {
         // stale entries are evicted here manually before the lookup
         _cache.evictExpiredElements();

         // collect the keys which already have a cache entry
         for (String key : serverGuids) {
            assert (key != null) : "null server GUID";
            if (_cache.isKeyInCache(key)) {
               cacheHits.add(key);
            }
         }
         cachedElements = _cache.getAll(cacheHits);
      }

      // retrieve the extensions from the cache
      addEntries(result, cachedElements.values());

      /*
       *  all server GUIDS for which no cache element exists will trigger cache
       *  element generation without being included in the first getAll invocation;
       *  in this way each cache "miss" is retrieved with a separate cache get method
       */
      Set<String> cacheMisses = new HashSet<String>(
            CollectionUtils.subtract(
                  CollectionUtils.emptyIfNull(serverGuids),
                  CollectionUtils.emptyIfNull(cacheHits)));

      _logger.info(cachedElements.size() + " cache hits and "
            + cacheMisses.size() + " misses.");

      List<Element> retrievedElements = Collections.emptyList();
      // One miss is loaded on the calling thread. Two or more are loaded in parallel on
      // _taskExecutor, one task per GUID.
      if (cacheMisses.size() == 1) {
         retrievedElements = getElements(cacheMisses);
      } else if (cacheMisses.size() > 1) {
         try {
            retrievedElements = getElementsAsync(cacheMisses);
         } catch (InterruptedException e) {
            _logger.warn("Interrupted during async extension retrieval.");
            Thread.currentThread().interrupt();
            // On interrupt the map holds only the cache hits. GUIDs that were misses have no key
            // at all, not an empty list.
            return result;
         }
      }

      // retrieve the extensions from the cache
      addEntries(result, retrievedElements);

      return result;
   }

   /**
    * Request to the cache each server separately.
    * singleton cache get will initiate cache load
    */
   private List<Element> getElements(Set<String> serverGuids) {
      assert (CollectionUtils.isNotEmpty(serverGuids)) : "null or empty server set";

      List<Element> result = new ArrayList<Element>();
      for (String serverGuid : serverGuids) {
         Element element = _cache.get(serverGuid);
         result.add(element);
      }

      return result;
   }

   /**
    * Request to the cache each server separately using an async executor.
    *
    * @throws InterruptedException - thrown if the thread running operations in this
    * method is interrupted.
    */
   private List<Element> getElementsAsync(Set<String> serverGuids)
         throws InterruptedException {
      assert (CollectionUtils.isNotEmpty(serverGuids)) : "null or empty server set";

      // create extension query tasks
      List<Callable<Element>> queryTasks = createGetTasks(serverGuids);

      List<ExecutorUtil.TaskResult<Element>> results =
         ExecutorUtil.executeTasks(queryTasks, _taskExecutor);

      List<Element> retrievedElements = new ArrayList<Element>();
      // ExtensionLoader catches its own exceptions, so a failed server query still yields an
      // element whose value is an empty list.
      for (ExecutorUtil.TaskResult<Element> cacheRetrieval : results) {
         Element element = cacheRetrieval.getResult();
         assert (element != null) : "Null cache entry";
         assert (element.getObjectValue() != null) : "Null cache entry element value";
         retrievedElements.add(element);
      }

      return retrievedElements;
   }

   /**
    * Creates callable tasks for retrieving the cache elements of the given
    * servers, to be run by an executor service.
    */
   private List<Callable<Element>> createGetTasks(Set<String> serverGuids) {
      List<Callable<Element>> result = new ArrayList<Callable<Element>>();
      for (final String serverGuid : serverGuids) {
         Callable<Element> requestTask = new Callable<Element>() {
            private final String _serverGuid = serverGuid;
            @Override
            public Element call() {
               return _cache.get(_serverGuid);
            }
         };

         result.add(requestTask);
      }

      return result;
   }

   /**
    * Appends values of cache elements to a map indexed by server GUID.
    *
    * @param result - output map to which the VC extension lists from cache elements should
    * be added. Should be non-null.
    *
    * @param cacheEntries - cache entries whose values will be appended to the result.
    * Should be non-null; should not contain null elements.
    */
   private void addEntries(Map<String, List<Extension>> result, Collection<Element> cacheEntries) {
      assert (result != null && cacheEntries != null) : "null argument";

      for (Element cacheEntry : cacheEntries) {
         assert (cacheEntry != null) : "Unexpected null cache element";
         assert (cacheEntry.getObjectKey() != null) : "Unexpected null element key";
         assert (cacheEntry.getObjectValue() != null) : "Unexpected null element value";

         assert (cacheEntry.getObjectKey() instanceof String) : "Unexpected element key type";
         assert (cacheEntry.getObjectValue() instanceof List<?>) : "Unexpected element value type";

         assert (!result.containsKey(cacheEntry.getObjectKey())) : "Result already exists";
         @SuppressWarnings("unchecked")
         List<Extension> entryValue = (List<Extension>) cacheEntry.getObjectValue();

         // return the extension list to client in a safe way
         List<Extension> entryCopy = new ArrayList<Extension>(entryValue);

         // Only the list is copied. The Extension objects are the cached instances, so changing
         // one changes what later callers get for that server.
         result.put((String) cacheEntry.getObjectKey(), entryCopy);
      }
   }

   /**
    * Class retrieving a list of VC extensions from the VC extension service.
    */
   private static class ExtensionLoader implements CacheEntryFactory {
      /**
       * The cache key is the server GUID.
       * The cache value is the list of all the extensions registered on that server.
       */
      @Override
      public Object createEntry(Object key) {
         assert (key instanceof String) : "Cache entry key not of type String";

         // This immutable empty list is what gets cached when the server returns no extensions or
         // the retrieval throws.
         List<Extension> result = Collections.emptyList();

         String serverGuid = (String) key;
         StopWatch timer = new StopWatch();
         timer.start();

         // Any exception is caught, so an unreachable server is cached as having no extensions
         // until its entry expires or is evicted. Callers can't tell this apart from a server with
         // no extensions.
         try {
            VcService sourceVcServer = VimSessionUtil.getService(serverGuid);
            ManagedObjectReference extensionManagerRef =
                  sourceVcServer.getServiceInstanceContent().extensionManager;

            ExtensionManager extensionManager = (ExtensionManager) ManagedObjectUtil.getManagedObject(
                  extensionManagerRef);

            Extension[] extensions = extensionManager.getExtensionList();
            if (!ArrayUtils.isEmpty(extensions)) {
               result = new ArrayList<Extension>(extensions.length);

               for (Extension extension : extensions) {
                  // Null array entries are dropped with a log line, so the cached list never
                  // contains null.
                  if (extension == null) {
                     _logger.error("Unexpected null Extension returned by ExtensionManager");
                     continue;
                  }
                  result.add(extension);
               }
            }
         } catch (Exception exception) {
            _logger.error("Exception during extension retrieval from server with GUID " + serverGuid
                  + ". An empty extension list was stored in the cache.", exception);
         } finally {
            timer.stop();
            _logger.info("Retrieval of VC extensions from server with GUID " + serverGuid + " took " + timer.getTime() + " ms");
         }

         return result;
      }
   }
}
