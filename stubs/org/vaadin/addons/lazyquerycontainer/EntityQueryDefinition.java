/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

import java.util.Map;

import javax.persistence.EntityManager;

/**
 * The definition of a JPA entity query: alias "e", optional where criteria with named parameters.
 */
public class EntityQueryDefinition extends QueryDefinition {

  private static final long serialVersionUID = 1L;

  final transient EntityManager entityManager;

  final boolean applicationManagedTransactions;

  final boolean detachedEntities;

  final Class<?> entityClass;

  final Object[] nativeSortPropertyIds;

  final boolean[] nativeSortPropertyAscendingStates;

  String whereCriteria;

  Map<String, Object> whereParameters;

  public EntityQueryDefinition(final EntityManager entityManager,
      final boolean applicationManagedTransactions, final boolean detachedEntities,
      final boolean compositeItems, final Class<?> entityClass, final int batchSize,
      final Object[] nativeSortPropertyIds, final boolean[] nativeSortPropertyAscendingStates) {
    super(compositeItems, batchSize);
    this.entityManager = entityManager;
    this.applicationManagedTransactions = applicationManagedTransactions;
    this.detachedEntities = detachedEntities;
    this.entityClass = entityClass;
    this.nativeSortPropertyIds = nativeSortPropertyIds;
    this.nativeSortPropertyAscendingStates = nativeSortPropertyAscendingStates;
  }

  /**
   * @param whereCriteria
   *          the query part after "where", on alias "e"; null or empty for none
   * @param whereParameters
   *          the values of its named parameters
   */
  public final void setWhereCriteria(final String whereCriteria,
      final Map<String, Object> whereParameters) {
    this.whereCriteria = whereCriteria;
    this.whereParameters = whereParameters;
  }

}
