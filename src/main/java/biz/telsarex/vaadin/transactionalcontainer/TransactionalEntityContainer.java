package biz.telsarex.vaadin.transactionalcontainer;

import com.vaadin.data.util.BeanItem;

import java.util.Map;

import javax.persistence.EntityManager;

import org.vaadin.addons.lazyquerycontainer.CompositeItem;
import org.vaadin.addons.lazyquerycontainer.EntityQueryDefinition;
import org.vaadin.addons.lazyquerycontainer.EntityQueryFactory;

/**
 * A transactional container of entities backed by an entity query. It loads a
 * maximum number of items on demand in memory and makes them available
 * through a transactional view. The applications can commit or discard the
 * changes.
 * 
 * @param <T>
 *          entity type
 */
public final class TransactionalEntityContainer<T> extends
    TransactionalContainer {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * @param entityManager
   *          entity manager
   * @param applicationManagedTransactions
   *          flag indicating that queries will be executed outside JEE
   *          transaction context
   * @param detachedEntities
   *          indicates that container items will be detached
   * @param compositeItems
   *          indicates that container items will be composite items holding
   *          the bean item under the "bean" key
   * @param entityClass
   *          entity class
   * @param maximumNumberOfItems
   *          maximum number of items to be loaded
   * @param nativeSortPropertyIds
   *          list of property ids handled natively by a query
   * @param nativeSortPropertyAscendingStates
   *          list of property ascending states handled natively by a query
   * @param idPropertyId
   *          id property id
   * @param allocateTemporaryIds
   *          indicates that items without a persisted id (null or 0) are
   *          added to the container with the item instance as their id
   */
  public TransactionalEntityContainer(final EntityManager entityManager,
      final boolean applicationManagedTransactions,
      final boolean detachedEntities, final boolean allocateTemporaryIds,
      final boolean compositeItems, final Class<?> entityClass,
      final int maximumNumberOfItems, final Object[] nativeSortPropertyIds,
      final boolean[] nativeSortPropertyAscendingStates,
      final Object idPropertyId) {
    // The maximum is passed to the entity query definition and also to the superclass, which sets
    // it again as batch size and cache size.
    super(new EntityQueryDefinition(entityManager,
        applicationManagedTransactions, detachedEntities, compositeItems,
        entityClass, maximumNumberOfItems, nativeSortPropertyIds,
        nativeSortPropertyAscendingStates), new EntityQueryFactory(),
        maximumNumberOfItems, idPropertyId, allocateTemporaryIds);
  }

  /**
   * Set new query criterion and reload data from the container.
   * 
   * @param whereCriteria
   *          part of the query starting after "where" keyword
   * @param whereParameters
   *          parameter values for the where criteria's placeholders
   */
  public void filter(final String whereCriteria,
      final Map<String, Object> whereParameters) {
    ((EntityQueryDefinition) getQueryView().getQueryDefinition())
        .setWhereCriteria(whereCriteria, whereParameters);
    // refresh() drops the loaded window, so the next read runs the query with the new criteria.
    this.refresh();
  }

  /**
   * Add a new entity to the container.
   * 
   * @return entity instance
   */
  public T addEntity() {
    // addItem() returns the item instance as id when temporary ids are allocated. getEntity
    // reloads the window, so the new item resolves only if it lies within the first
    // maximumNumberOfItems positions.
    return getEntity(addItem());
  }

  /**
   * Delete an entity from the container and return the entity for deletion in
   * an external source.
   * 
   * @param entityId
   *          entity identifier
   * @return entity instance
   */
  public T removeEntity(final Object entityId) {
    // The entity is read before removal, because removeItem clears the window and the id is then
    // looked up against a rebuilt one.
    final T entityToRemove = getEntity(entityId);
    removeItem(entityId);
    return entityToRemove;
  }

  /**
   * Return an entity by its identifier.
   * 
   * @param entityId
   *          entity identifier
   * @return entity instance
   */
  @SuppressWarnings("unchecked")
  public T getEntity(final Object entityId) {
    // With composite items the bean item sits under the "bean" key. Otherwise the container item
    // is itself the BeanItem.
    if (getQueryView().getQueryDefinition().isCompositeItems()) {
      final CompositeItem compositeItem = (CompositeItem) getItem(entityId);
      final BeanItem<T> beanItem = (BeanItem<T>) compositeItem.getItem("bean");
      return beanItem.getBean();
    } else {
      return ((BeanItem<T>) getItem(entityId)).getBean();
    }
  }

  /**
   * Return an entity at the specified index.
   * 
   * @param index
   *          entity index
   * @return entity instance
   */
  public T getEntityAt(final int index) {
    return getEntity(getIdByIndex(index));
  }

}
