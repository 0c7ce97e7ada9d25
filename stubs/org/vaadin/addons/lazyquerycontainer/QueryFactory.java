/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

import java.io.Serializable;

/**
 * Makes the query for a query definition.
 */
public interface QueryFactory extends Serializable {

  Query constructQuery(QueryDefinition queryDefinition);

}
