/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

/**
 * Makes an {@link EntityQuery} for an {@link EntityQueryDefinition}.
 */
public class EntityQueryFactory implements QueryFactory {

  private static final long serialVersionUID = 1L;

  @Override
  public final Query constructQuery(final QueryDefinition queryDefinition) {
    return new EntityQuery((EntityQueryDefinition) queryDefinition);
  }

}
