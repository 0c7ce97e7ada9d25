/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.ObjectProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A buffered container over a lazy query. Item ids are the items' Integer indexes.
 */
public class LazyQueryContainer implements Container, Container.ItemSetChangeNotifier,
    Container.PropertySetChangeNotifier {

  private static final long serialVersionUID = 1L;

  /** Id of the read-only property holding an item's {@link QueryItemStatus}. */
  public static final String PROPERTY_ID_ITEM_STATUS = "PROPERTY_ID_ITEM_STATUS";

  private final QueryDefinition queryDefinition;

  private final QueryView queryView;

  private final List<ItemSetChangeListener> itemSetChangeListeners =
      new ArrayList<ItemSetChangeListener>();

  private final List<PropertySetChangeListener> propertySetChangeListeners =
      new ArrayList<PropertySetChangeListener>();

  private boolean readThrough;

  private boolean writeThrough;

  public LazyQueryContainer(final QueryDefinition queryDefinition,
      final QueryFactory queryFactory) {
    this.queryDefinition = queryDefinition;
    this.queryView = new QueryView(this, queryDefinition, queryFactory);
  }

  public final QueryView getQueryView() {
    return queryView;
  }

  /**
   * Tell the listeners that the items changed; in write-through mode commit first.
   */
  final void itemSetChanged() {
    if (writeThrough && queryView.isModified()) {
      queryView.commit();
    }
    final ItemSetChangeEvent event = () -> this;
    for (ItemSetChangeListener listener : new ArrayList<ItemSetChangeListener>(
        itemSetChangeListeners)) {
      listener.containerItemSetChange(event);
    }
  }

  private void propertySetChanged() {
    final PropertySetChangeEvent event = () -> this;
    for (PropertySetChangeListener listener : new ArrayList<PropertySetChangeListener>(
        propertySetChangeListeners)) {
      listener.containerPropertySetChange(event);
    }
  }

  @Override
  public final int size() {
    return queryView.size();
  }

  @Override
  public final Item getItem(final Object itemId) {
    return containsId(itemId) ? queryView.getItem((Integer) itemId) : null;
  }

  @Override
  public final Collection<?> getItemIds() {
    final List<Integer> ids = new ArrayList<Integer>();
    for (int i = 0; i < size(); i++) {
      ids.add(i);
    }
    return ids;
  }

  @Override
  public final boolean containsId(final Object itemId) {
    return itemId instanceof Integer && (Integer) itemId >= 0 && (Integer) itemId < size();
  }

  @Override
  public final Property getContainerProperty(final Object itemId, final Object propertyId) {
    final Item item = getItem(itemId);
    if (item == null) {
      return null;
    }
    if (PROPERTY_ID_ITEM_STATUS.equals(propertyId)
        && queryDefinition.getPropertyIds().contains(propertyId)) {
      return new ObjectProperty<QueryItemStatus>(queryView.getItemStatus(item),
          QueryItemStatus.class, true);
    }
    return item.getItemProperty(propertyId);
  }

  @Override
  public final Object addItem() {
    queryView.addItem();
    itemSetChanged();
    return 0;
  }

  @Override
  public final Item addItem(final Object itemId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean removeItem(final Object itemId) {
    if (!containsId(itemId)) {
      return false;
    }
    queryView.removeItem((Integer) itemId);
    itemSetChanged();
    return true;
  }

  @Override
  public final boolean removeAllItems() {
    for (int i = size() - 1; i >= 0; i--) {
      queryView.removeItem(i);
    }
    itemSetChanged();
    return true;
  }

  /** Drop the buffered changes and read again. */
  public final void refresh() {
    queryView.discard();
    itemSetChanged();
  }

  public final void commit() {
    queryView.commit();
    itemSetChanged();
  }

  public final void discard() {
    refresh();
  }

  public final void sort(final Object[] sortPropertyIds, final boolean[] ascendingStates) {
    queryDefinition.setSortState(sortPropertyIds, ascendingStates);
    refresh();
  }

  public final boolean isModified() {
    return queryView.isModified();
  }

  @Override
  public final Collection<?> getContainerPropertyIds() {
    return queryDefinition.getPropertyIds();
  }

  public final Collection<?> getSortableContainerPropertyIds() {
    return queryDefinition.getSortablePropertyIds();
  }

  @Override
  public final Class<?> getType(final Object propertyId) {
    return queryDefinition.getPropertyType(propertyId);
  }

  @Override
  public final boolean addContainerProperty(final Object propertyId, final Class<?> type,
      final Object defaultValue) {
    return addContainerProperty(propertyId, type, defaultValue, false, false);
  }

  public final boolean addContainerProperty(final Object propertyId, final Class<?> type,
      final Object defaultValue, final boolean readOnly, final boolean sortable) {
    queryDefinition.addProperty(propertyId, type, defaultValue, readOnly, sortable);
    propertySetChanged();
    return true;
  }

  @Override
  public final boolean removeContainerProperty(final Object propertyId) {
    final boolean removed = queryDefinition.removeProperty(propertyId);
    propertySetChanged();
    return removed;
  }

  @Override
  public final void addListener(final ItemSetChangeListener listener) {
    itemSetChangeListeners.add(listener);
  }

  @Override
  public final void removeListener(final ItemSetChangeListener listener) {
    itemSetChangeListeners.remove(listener);
  }

  @Override
  public final void addListener(final PropertySetChangeListener listener) {
    propertySetChangeListeners.add(listener);
  }

  @Override
  public final void removeListener(final PropertySetChangeListener listener) {
    propertySetChangeListeners.remove(listener);
  }

  public final boolean isReadThrough() {
    return readThrough;
  }

  public final void setReadThrough(final boolean readThrough) {
    this.readThrough = readThrough;
  }

  public final boolean isWriteThrough() {
    return writeThrough;
  }

  /** In write-through mode every change is committed at once, the buffered ones first. */
  public final void setWriteThrough(final boolean writeThrough) {
    this.writeThrough = writeThrough;
    if (writeThrough && isModified()) {
      commit();
    }
  }

}
