/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query.internal;

/** Marks a bean whose {@code @type} getters compute properties. */
public interface PropertyProviderBean {
}
