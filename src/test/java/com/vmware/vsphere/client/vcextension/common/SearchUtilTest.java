/*
 * Checks how SearchUtil.getSubConstraints walks a constraint tree: the root composite is always
 * opened, but deeper composites are opened only when they use the given conjoiner. Constraints
 * without a target type come back as copies carrying the default one. The tests also cover
 * ExtensionUriSpec parsing and rejection, and show getRelatedExtensionSpec ignoring URIs of other
 * types.
 */
package com.vmware.vsphere.client.vcextension.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.util.QueryUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SearchUtilTest {

   @Test
   public void subConstraintsFollowOnlyTheGivenConjoinerBelowTheRoot() {
      RelationalConstraint server = QueryUtil.createRelationalConstraint("extensionServer", null, true, null);
      RelationalConstraint agent = QueryUtil.createRelationalConstraint("esxAgent", null, true, "Other");
      PropertyConstraint managedBy = QueryUtil.createPropertyConstraint("VirtualMachine",
            "config.managedBy.extensionKey", Comparator.EQUALS, "k");
      Constraint and = QueryUtil.createCompositeConstraint(new Constraint[] { managedBy,
         QueryUtil.createRelationalConstraint("dcFolderedVm", null, true, "VirtualMachine") }, Conjoiner.AND);
      Constraint or = QueryUtil.createCompositeConstraint(new Constraint[] { server, agent, and }, Conjoiner.OR);
      // The tree is AND(OR(server, agent, AND(managedBy, dcFolderedVm))), so the inner AND sits
      // under an OR.
      Constraint root = QueryUtil.createCompositeConstraint(new Constraint[] { or }, Conjoiner.AND);

      // The root is always opened, and the OR matches the given conjoiner, so server and agent are
      // collected. The inner AND is not opened, so dcFolderedVm is not found, which leaves two
      // results.
      List<RelationalConstraint> relations = new ArrayList<>(SearchUtil.getSubConstraints(root,
            RelationalConstraint.class, "VirtualMachine", Conjoiner.OR, true));
      assertEquals(2, relations.size());
      assertEquals("extensionServer", relations.get(0).relation);
      // server had no target type, so a clone with "VirtualMachine" is returned and the original
      // stays untouched.
      assertEquals("VirtualMachine", relations.get(0).targetType);
      assertNull("the caller's constraint keeps its target type", server.targetType);
      // agent already has target type "Other", so the same instance is returned unchanged.
      assertSame(agent, relations.get(1));

      // When the AND is the root, it is opened whatever its conjoiner, so managedBy is found.
      Set<PropertyConstraint> properties = SearchUtil.getSubConstraints(and, PropertyConstraint.class,
            "VirtualMachine", Conjoiner.OR, true);
      assertEquals(Set.of(managedBy), properties);
      // Clearing the set succeeds, which shows it is mutable.
      properties.clear();
      // A root that is itself of the wanted class is returned as the result.
      assertSame(managedBy, SearchUtil.getSubConstraints(managedBy, PropertyConstraint.class,
            "VirtualMachine", Conjoiner.OR, true).iterator().next());
   }

   @Test
   public void extensionUriSpecParsesKeyAndServerGuid() {
      // The server GUID follows the last ':', so a key with a colon, here "com.acme:x", comes back
      // whole.
      ExtensionUriSpec spec = new ExtensionUriSpec(ExtensionUriSpec.toDataServiceUri("com.acme:x", "guid-1"));
      assertEquals("com.acme:x", spec.getKey());
      assertEquals("guid-1", spec.getServerGuid());
      assertEquals(URI.create("urn:vri:VcExtension:com.acme:x:guid-1"), spec.getUri());

      // These URIs have, in order, no key separator, an empty key, an empty GUID and a
      // non-VcExtension prefix.
      for (String bad : new String[] { "urn:vri:VcExtension:key", "urn:vri:VcExtension::guid",
         "urn:vri:VcExtension:key:", "urn:vri:Folder:key:guid" }) {
         try {
            new ExtensionUriSpec(URI.create(bad));
            fail(bad);
         } catch (IllegalArgumentException expected) {
         }
      }
      RelationalConstraint relation = new RelationalConstraint();
      ObjectIdentityConstraint related = new ObjectIdentityConstraint();
      related.target = URI.create("urn:vri:Folder:key:guid");
      relation.constraintOnRelatedObject = related;
      // A related object with a Folder URI gives null, because its type is not VcExtension.
      assertNull(SearchUtil.getRelatedExtensionSpec(relation));
   }
}
