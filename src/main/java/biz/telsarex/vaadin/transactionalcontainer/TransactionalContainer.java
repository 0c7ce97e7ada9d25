package biz.telsarex.vaadin.transactionalcontainer;

import com.vaadin.data.Buffered;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.vaadin.addons.lazyquerycontainer.LazyQueryContainer;
import org.vaadin.addons.lazyquerycontainer.QueryDefinition;
import org.vaadin.addons.lazyquerycontainer.QueryFactory;
import org.vaadin.addons.lazyquerycontainer.QueryView;

/**
 * A container wrapping the {@link LazyQueryContainer}. It loads a maximum
 * number of items on demand in memory and makes them available through a
 * transactional view. The applications can commit or discard the changes.
 * 
 */
public class TransactionalContainer implements Container.Indexed,
    Container.Sortable, Container.ItemSetChangeNotifier,
    Container.PropertySetChangeNotifier, Buffered {

  private static final long serialVersionUID = 1L;

  /**
   * The wrapped container.
   */
  private final LazyQueryContainer container;

  /**
   * The query definition.
   */
  private QueryDefinition queryDefinition;

  /**
   * The maximum number of items.
   */
  private int maximumNumberOfItems;

  /**
   * The property id used as id for items.
   */
  private Object idPropertyId;

  /**
   * Maps item indexes to item ids.
   */
  private Map<Integer, Object> indexIdMap = new HashMap<Integer, Object>();

  /**
   * Maps item ids to item indexes.
   */
  private Map<Object, Integer> idIndexMap = new HashMap<Object, Integer>();

  /**
   * Holds item ids.
   */
  private ArrayList<Object> itemIds = new ArrayList<Object>();

  /**
   * Holds items.
   */
  private ArrayList<Item> items = new ArrayList<Item>();

  /**
   * Is defined if items were loaded into memory.
   */
  private boolean loaded = false;

  /**
   * Indicates that items without a persisted id (null or 0) are added to the
   * container with the item instance as their id.
   */
  private boolean allocateTemporaryIds;

  /**
   * Constructor.
   * 
   * @param queryDefinition
   *          query definition
   * @param queryFactory
   *          query factory
   * @param maximumNumberOfItems
   *          maximum number of items to be loaded
   * @param idPropertyId
   *          property id used as id for items
   * @param allocateTemporaryIds
   *          indicates that items without a persisted id (null or 0) are
   *          added to the container with the item instance as their id
   */
  public TransactionalContainer(final QueryDefinition queryDefinition,
      final QueryFactory queryFactory, final int maximumNumberOfItems,
      final Object idPropertyId, final boolean allocateTemporaryIds) {
    // The query definition is kept so that setMaximumNumberOfItems can change its batch size
    // later.
    this.queryDefinition = queryDefinition;
    this.container = new LazyQueryContainer(queryDefinition, queryFactory);
    this.maximumNumberOfItems = maximumNumberOfItems;
    // Batch size and cache size both follow the maximum, so that one query batch and the query
    // view cache cover the whole in-memory window.
    this.queryDefinition.setBatchSize(maximumNumberOfItems);
    this.container.getQueryView().setMaxCacheSize(maximumNumberOfItems);
    this.idPropertyId = idPropertyId;
    this.allocateTemporaryIds = allocateTemporaryIds;
  }

  /**
   * Return the query view.
   * 
   * @return query view
   */
  protected final QueryView getQueryView() {
    return container.getQueryView();
  }

  /**
   * Clear items loaded into memory and mark the container as not loaded.
   */
  private void clear() {
    // Every structural change calls this method first. The next read then rebuilds all four
    // structures from the wrapped container.
    indexIdMap.clear();
    idIndexMap.clear();
    itemIds.clear();
    items.clear();
    loaded = false;
  }

  /**
   * Load items into memory if not loaded.
   */
  private void loadOnDemand() {
    if (!loaded) {
      // The window covers only the first rows of the query. For example, with 250 result rows and
      // a maximum of 100, indexes 0 to 99 are loaded, size() returns 100 and getQueryResultSize()
      // returns 250.
      final int numberOfItems =
          Math.min(container.size(), this.maximumNumberOfItems);
      for (int i = 0; i < numberOfItems; i++) {
        final Item item = container.getItem(i);
        Object itemId = item.getItemProperty(idPropertyId).getValue();
        // create item id for a new entity
        if (allocateTemporaryIds
            && (itemId == null || (itemId instanceof Long && (Long) itemId == 0))) {
          itemId = item;
        }
        // The two maps, itemIds and items are filled in the same step, so the index equals the
        // list position. If an id repeats, idIndexMap keeps the later index while itemIds holds
        // both entries.
        indexIdMap.put(i, itemId);
        idIndexMap.put(itemId, i);
        itemIds.add(itemId);
        items.add(item);
      }
      // Set only after the whole window is built, so a read in between does not reuse partial
      // data.
      loaded = true;
    }
  }

  /**
   * Reload data from the container.
   */
  public final void refresh() {
    // Clear first so that the next read rebuilds the window from the refreshed container.
    clear();
    container.refresh();
  }

  /**
   * Commit changes to entities and reload data from the container.
   */
  public final void commit() {
    // The window is dropped before the commit. The next read reloads the committed state.
    clear();
    container.commit();
  }

  /**
   * Discard changes to entities and reload data from the container.
   */
  public final void discard() {
    clear();
    container.discard();
  }

  /**
   * Sort query results, reload data from the container.
   * 
   * @param sortPropertyIds
   *          sort property ids
   * @param ascendingStates
   *          are sort properties ascending
   */
  public final void sort(final Object[] sortPropertyIds,
      final boolean[] ascendingStates) {
    // Sorting changes every index, so the id and index maps must be rebuilt.
    clear();
    container.sort(sortPropertyIds, ascendingStates);
  }

  /**
   * Return a number of items returned by a query.
   * 
   * @return a number of items returned by a query
   */
  public final int getQueryResultSize() {
    return container.size();
  }

  /**
   * Return a maximum number of items.
   * 
   * @return maximum number of items
   */
  public final int getMaximumNumberOfItems() {
    return this.maximumNumberOfItems;
  }

  /**
   * Set a maximum number of items and reload data from the container.
   * 
   * @param maximumNumberOfItems
   *          maximum number of items
   */
  public final void setMaximumNumberOfItems(final int maximumNumberOfItems) {
    // Same settings as the constructor, then a full reload so the window matches the new size.
    this.maximumNumberOfItems = maximumNumberOfItems;
    this.queryDefinition.setBatchSize(maximumNumberOfItems);
    this.container.getQueryView().setMaxCacheSize(maximumNumberOfItems);
    clear();
    container.refresh();
  }

  @Override
  public final int size() {
    loadOnDemand();
    return items.size();
  }

  @Override
  public final Collection<?> getItemIds() {
    loadOnDemand();
    return Collections.unmodifiableCollection(itemIds);
  }

  @Override
  public final Item getItem(final Object itemId) {
    loadOnDemand();
    if (!idIndexMap.containsKey(itemId)) {
      return null;
    }
    final int itemIndex = idIndexMap.get(itemId);
    // The item is read from the wrapped container by index, not from the cached list, so it
    // reflects the container's current item at that position.
    return container.getItem(itemIndex);
  }

  /**
   * Get the item corresponding to the index.
   * 
   * @param index
   *          the item's index
   * @return the item at index
   * @throws IndexOutOfBoundsException
   *           if the index is out of bounds
   * 
   */
  public final Item getItemAt(final int index) {
    loadOnDemand();
    // Bounds are checked against the loaded window, not the full query result.
    if (index < 0 || index >= items.size()) {
      throw new IndexOutOfBoundsException();
    }
    // Same index lookup as getItem, through the wrapped container.
    return container.getItem(index);
  }

  @Override
  public final Property getContainerProperty(final Object itemId,
      final Object propertyId) {
    loadOnDemand();
    if (!idIndexMap.containsKey(itemId)) {
      return null;
    }
    final int itemIndex = idIndexMap.get(itemId);
    return container.getContainerProperty(itemIndex, propertyId);
  }

  /**
   * Get the identifier of the item corresponding to the index.
   * 
   * @param index
   *          the item's index
   * @return the identifier of the item at index
   * @throws IndexOutOfBoundsException
   *           if the index is out of bounds
   */
  @Override
  public final Object getIdByIndex(final int index) {
    loadOnDemand();
    if (index < 0 || index >= items.size()) {
      throw new IndexOutOfBoundsException();
    }
    // Valid indexes are 0 to size() - 1 of the window.
    return indexIdMap.get(index);
  }

  @Override
  public final int indexOfId(final Object itemId) {
    loadOnDemand();
    if (!idIndexMap.containsKey(itemId)) {
      return -1;
    }
    return idIndexMap.get(itemId);
  }

  @Override
  public final boolean containsId(final Object itemId) {
    loadOnDemand();
    return idIndexMap.containsKey(itemId);
  }

  @Override
  public final boolean isFirstId(final Object itemId) {
    loadOnDemand();
    return itemId != null && !itemIds.isEmpty()
        && itemId.equals(itemIds.get(0));
  }

  @Override
  public final boolean isLastId(final Object itemId) {
    loadOnDemand();
    return itemId != null && !itemIds.isEmpty()
        && itemId.equals(itemIds.get(itemIds.size() - 1));
  }

  @Override
  public final Object firstItemId() {
    loadOnDemand();
    return itemIds.isEmpty() ? null : itemIds.get(0);
  }

  @Override
  public final Object lastItemId() {
    loadOnDemand();
    return itemIds.isEmpty() ? null : itemIds.get(itemIds.size() - 1);
  }

  @Override
  public final Object nextItemId(final Object itemId) {
    loadOnDemand();
    // The last id and an unknown id give null.
    final int index = itemIds.indexOf(itemId);
    return index < 0 || index + 1 >= itemIds.size() ? null
        : itemIds.get(index + 1);
  }

  @Override
  public final Object prevItemId(final Object itemId) {
    loadOnDemand();
    // The first id and an unknown id give null.
    final int index = itemIds.indexOf(itemId);
    return index <= 0 ? null : itemIds.get(index - 1);
  }

  @Override
  public final Object addItemAt(final int index) {
    // Only the no-argument addItem() is supported. Ids and positions come from the wrapped
    // container.
    throw new UnsupportedOperationException();
  }

  @Override
  public final Object addItemAfter(final Object previousItemId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Item addItemAt(final int index, final Object newItemId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Item addItemAfter(final Object previousItemId,
      final Object newItemId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Item addItem(final Object itemId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Object addItem() {
    // The window is cleared so the added item is picked up on the next read.
    clear();
    // The wrapped container identifies the new item by its Integer index.
    final int itemIndex = (Integer) container.addItem();
    // The returned id follows the same rule loadOnDemand applies to unsaved items: the item
    // instance when temporary ids are allocated, otherwise the value of the id property.
    if (allocateTemporaryIds) {
      return container.getItem(itemIndex);
    } else {
      return container.getItem(itemIndex).getItemProperty(idPropertyId)
          .getValue();
    }
  }

  @Override
  public final boolean removeItem(final Object itemId) {
    loadOnDemand();
    if (!idIndexMap.containsKey(itemId)) {
      return false;
    }
    final int itemIndex = idIndexMap.get(itemId);
    // Removal is by index in the wrapped container. The window is cleared first because the
    // stored indexes no longer match once the container tells its listeners of the removal.
    clear();
    return container.removeItem(itemIndex);
  }

  @Override
  public final Collection<?> getContainerPropertyIds() {
    // Property-set methods pass through to the wrapped container and do not touch the loaded
    // window.
    return container.getContainerPropertyIds();
  }

  @Override
  public final Collection<?> getSortableContainerPropertyIds() {
    return container.getSortableContainerPropertyIds();
  }

  @Override
  public final Class<?> getType(final Object propertyId) {
    return container.getType(propertyId);
  }

  @Override
  public final boolean addContainerProperty(final Object propertyId,
      final Class<?> type, final Object defaultValue) {
    return container.addContainerProperty(propertyId, type, defaultValue);
  }

  /**
   * Add a container property with read-only and sortable flags.
   * 
   * @see org.vaadin.addons.lazyquerycontainer.LazyQueryContainer#addContainerProperty(java.lang.Object,
   *      java.lang.Class, java.lang.Object, boolean, boolean)
   */
  public final boolean addContainerProperty(final Object propertyId,
      final Class<?> type, final Object defaultValue, final boolean readOnly,
      final boolean sortable) {
    return container.addContainerProperty(propertyId, type, defaultValue,
        readOnly, sortable);
  }

  @Override
  public final boolean removeContainerProperty(final Object propertyId) {
    return container.removeContainerProperty(propertyId);
  }

  @Override
  public final boolean removeAllItems() {
    // Clear first so no id from before the removal remains resolvable.
    clear();
    return container.removeAllItems();
  }

  @Override
  public final void addListener(
      final Container.ItemSetChangeListener itemSetChangeListener) {
    container.addListener(itemSetChangeListener);
  }

  @Override
  public final void removeListener(
      final Container.ItemSetChangeListener itemSetChangeListener) {
    container.removeListener(itemSetChangeListener);
  }

  @Override
  public final void addListener(
      final Container.PropertySetChangeListener propertySetChangeListener) {
    container.addListener(propertySetChangeListener);
  }

  @Override
  public final void removeListener(
      final Container.PropertySetChangeListener propertySetChangeListener) {
    container.removeListener(propertySetChangeListener);
  }

  @Override
  public final boolean isModified() {
    // All buffering state lives in the wrapped container.
    return container.isModified();
  }

  @Override
  public final boolean isReadThrough() {
    return container.isReadThrough();
  }

  @Override
  public final boolean isWriteThrough() {
    return container.isWriteThrough();
  }

  @Override
  public final void setReadThrough(final boolean readThrough) {
    container.setReadThrough(readThrough);
  }

  @Override
  public final void setWriteThrough(final boolean writeThrough) {
    container.setWriteThrough(writeThrough);
  }

}
