/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

/**
 * Objects of the target type related by {@code relation} to an object that meets
 * {@code constraintOnRelatedObject}. With {@code hasInverseRelation} the related object points at
 * the target; without it the target points at the related object.
 */
public class RelationalConstraint extends Constraint {
   public String relation;
   public Constraint constraintOnRelatedObject;
   public boolean hasInverseRelation;
}
