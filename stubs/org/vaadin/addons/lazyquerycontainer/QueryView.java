/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

import com.vaadin.data.Item;
import com.vaadin.data.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Holds the query definition, the query and the items loaded through it, read in batches, and
 * buffers added, modified and removed items until commit or discard. Visible indexes list the added
 * items first (the newest at 0), then the query's items that are not removed.
 */
public class QueryView implements Serializable {

  private static final long serialVersionUID = 1L;

  private final LazyQueryContainer container;

  private final QueryDefinition queryDefinition;

  private final QueryFactory queryFactory;

  private Query query;

  private int maxCacheSize;

  /** Loaded items by query index. */
  private final Map<Integer, Item> itemCache = new HashMap<Integer, Item>();

  private final List<Item> addedItems = new ArrayList<Item>();

  /** Query indexes of removed items. */
  private final TreeSet<Integer> removedIndexes = new TreeSet<Integer>();

  private final Map<Item, QueryItemStatus> statuses =
      new IdentityHashMap<Item, QueryItemStatus>();

  QueryView(final LazyQueryContainer container, final QueryDefinition queryDefinition,
      final QueryFactory queryFactory) {
    this.container = container;
    this.queryDefinition = queryDefinition;
    this.queryFactory = queryFactory;
  }

  public final QueryDefinition getQueryDefinition() {
    return queryDefinition;
  }

  public final void setMaxCacheSize(final int maxCacheSize) {
    this.maxCacheSize = maxCacheSize;
  }

  private Query query() {
    if (query == null) {
      query = queryFactory.constructQuery(queryDefinition);
    }
    return query;
  }

  final int size() {
    return query().size() + addedItems.size() - removedIndexes.size();
  }

  private int queryIndex(final int index) {
    int queryIndex = index - addedItems.size();
    for (int removedIndex : removedIndexes) {
      if (removedIndex <= queryIndex) {
        queryIndex++;
      }
    }
    return queryIndex;
  }

  final Item getItem(final int index) {
    if (index < addedItems.size()) {
      return addedItems.get(index);
    }
    final int queryIndex = queryIndex(index);
    if (!itemCache.containsKey(queryIndex) && queryIndex < query().size()) {
      final int batchSize = queryDefinition.getBatchSize();
      final int start = queryIndex - queryIndex % batchSize;
      if (itemCache.size() + batchSize > maxCacheSize) {
        // buffered items stay, so that their changes are kept
        itemCache.values().removeIf(item -> !statuses.containsKey(item));
      }
      final List<Item> items =
          query().loadItems(start, Math.min(batchSize, query().size() - start));
      for (int i = 0; i < items.size(); i++) {
        itemCache.putIfAbsent(start + i, watch(items.get(i)));
      }
    }
    return itemCache.get(queryIndex);
  }

  /**
   * Apply the read-only definitions to the item and mark it modified when a value changes.
   */
  private Item watch(final Item item) {
    for (Object propertyId : item.getItemPropertyIds()) {
      final Property property = item.getItemProperty(propertyId);
      if (queryDefinition.isPropertyReadOnly(propertyId)) {
        property.setReadOnly(true);
      }
      if (property instanceof Property.ValueChangeNotifier) {
        ((Property.ValueChangeNotifier) property).addListener(
            (Property.ValueChangeListener) event -> {
              if (!statuses.containsKey(item)) {
                statuses.put(item, QueryItemStatus.Modified);
                container.itemSetChanged();
              }
            });
      }
    }
    return item;
  }

  final QueryItemStatus getItemStatus(final Item item) {
    final QueryItemStatus status = statuses.get(item);
    return status == null ? QueryItemStatus.None : status;
  }

  final void addItem() {
    final Item item = query().constructItem();
    for (Object propertyId : queryDefinition.getPropertyIds()) {
      final Property property = item.getItemProperty(propertyId);
      final Object defaultValue = queryDefinition.getPropertyDefaultValue(propertyId);
      if (property != null && property.getValue() == null && defaultValue != null) {
        property.setValue(defaultValue);
      }
    }
    addedItems.add(0, watch(item));
    statuses.put(item, QueryItemStatus.Added);
  }

  final void removeItem(final int index) {
    final Item item = getItem(index);
    if (index < addedItems.size()) {
      addedItems.remove(index);
      statuses.remove(item);
    } else {
      removedIndexes.add(queryIndex(index));
      statuses.put(item, QueryItemStatus.Removed);
    }
  }

  final boolean isModified() {
    return !statuses.isEmpty();
  }

  private List<Item> itemsWithStatus(final QueryItemStatus... wanted) {
    final List<Item> items = new ArrayList<Item>();
    for (Map.Entry<Item, QueryItemStatus> entry : statuses.entrySet()) {
      for (QueryItemStatus status : wanted) {
        if (entry.getValue() == status) {
          items.add(entry.getKey());
        }
      }
    }
    return items;
  }

  /**
   * Save the buffered changes through the query, then read again.
   */
  final void commit() {
    query().saveItems(new ArrayList<Item>(addedItems),
        itemsWithStatus(QueryItemStatus.Modified), itemsWithStatus(QueryItemStatus.Removed));
    statuses.clear();
    discard();
  }

  /**
   * Drop the buffered changes and the loaded items; the next read runs a new query.
   */
  final void discard() {
    if (query != null) {
      query.discardItems(itemsWithStatus(QueryItemStatus.Modified, QueryItemStatus.Removed));
    }
    query = null;
    itemCache.clear();
    addedItems.clear();
    removedIndexes.clear();
    statuses.clear();
  }

}
