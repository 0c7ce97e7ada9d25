/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Reads entities with JPQL through the definition's entity manager and saves the buffered changes.
 */
class EntityQuery implements Query {

  private final EntityQueryDefinition definition;

  private final EntityManager entityManager;

  private int size = -1;

  EntityQuery(final EntityQueryDefinition definition) {
    this.definition = definition;
    this.entityManager = definition.entityManager;
  }

  private javax.persistence.Query createQuery(final String select, final boolean ordered) {
    final StringBuilder jpql = new StringBuilder(select).append(" from ")
        .append(entityManager.getMetamodel().entity(definition.entityClass).getName())
        .append(" e");
    if (definition.whereCriteria != null && definition.whereCriteria.length() != 0) {
      jpql.append(" where ").append(definition.whereCriteria);
    }
    Object[] sortIds = definition.getSortPropertyIds();
    boolean[] ascending = definition.getSortPropertyAscendingStates();
    if (sortIds == null || sortIds.length == 0) {
      sortIds = definition.nativeSortPropertyIds;
      ascending = definition.nativeSortPropertyAscendingStates;
    }
    for (int i = 0; ordered && sortIds != null && i < sortIds.length; i++) {
      jpql.append(i == 0 ? " order by e." : ", e.").append(sortIds[i])
          .append(ascending[i] ? " asc" : " desc");
    }
    final javax.persistence.Query query = entityManager.createQuery(jpql.toString());
    if (definition.whereParameters != null) {
      for (Map.Entry<String, Object> parameter : definition.whereParameters.entrySet()) {
        query.setParameter(parameter.getKey(), parameter.getValue());
      }
    }
    return query;
  }

  @Override
  public int size() {
    if (size < 0) {
      size = ((Number) createQuery("select count(e)", false).getSingleResult()).intValue();
    }
    return size;
  }

  @Override
  public List<Item> loadItems(final int startIndex, final int count) {
    final List<Item> items = new ArrayList<Item>();
    for (Object entity : createQuery("select e", true).setFirstResult(startIndex)
        .setMaxResults(count).getResultList()) {
      if (definition.detachedEntities) {
        entityManager.detach(entity);
      }
      items.add(toItem(entity));
    }
    return items;
  }

  private Item toItem(final Object entity) {
    final BeanItem<Object> beanItem = new BeanItem<Object>(entity);
    if (!definition.isCompositeItems()) {
      return beanItem;
    }
    final CompositeItem compositeItem = new CompositeItem();
    compositeItem.addItem("bean", beanItem);
    return compositeItem;
  }

  private static Object entity(final Item item) {
    final Item beanItem =
        item instanceof CompositeItem ? ((CompositeItem) item).getItem("bean") : item;
    return ((BeanItem<?>) beanItem).getBean();
  }

  @Override
  public Item constructItem() {
    try {
      return toItem(definition.entityClass.getDeclaredConstructor().newInstance());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void saveItems(final List<Item> addedItems, final List<Item> modifiedItems,
      final List<Item> removedItems) {
    final EntityTransaction transaction =
        definition.applicationManagedTransactions ? entityManager.getTransaction() : null;
    if (transaction != null) {
      transaction.begin();
    }
    for (Item item : addedItems) {
      entityManager.persist(entity(item));
    }
    for (Item item : modifiedItems) {
      entityManager.merge(entity(item));
    }
    for (Item item : removedItems) {
      final Object entity = entity(item);
      entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
    }
    if (transaction != null) {
      transaction.commit();
    }
  }

  @Override
  public void discardItems(final List<Item> items) {
    if (!definition.detachedEntities) {
      for (Item item : items) {
        entityManager.refresh(entity(item));
      }
    }
  }

}
