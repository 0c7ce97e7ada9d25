/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The definition of a query: its container properties, batch size, sort state and item kind.
 */
public class QueryDefinition implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Map<Object, Class<?>> propertyTypes = new LinkedHashMap<Object, Class<?>>();

  private final Map<Object, Object> defaultValues = new HashMap<Object, Object>();

  private final Set<Object> readOnlyPropertyIds = new HashSet<Object>();

  private final Set<Object> sortablePropertyIds = new HashSet<Object>();

  private final boolean compositeItems;

  private int batchSize;

  private Object[] sortPropertyIds = new Object[0];

  private boolean[] sortPropertyAscendingStates = new boolean[0];

  /**
   * Constructor.
   *
   * @param compositeItems
   *          items are composite items holding the bean item under "bean"
   * @param batchSize
   *          number of items read by one query call
   */
  public QueryDefinition(final boolean compositeItems, final int batchSize) {
    this.compositeItems = compositeItems;
    this.batchSize = batchSize;
  }

  public final void addProperty(final Object propertyId, final Class<?> type,
      final Object defaultValue, final boolean readOnly, final boolean sortable) {
    propertyTypes.put(propertyId, type);
    defaultValues.put(propertyId, defaultValue);
    if (readOnly) {
      readOnlyPropertyIds.add(propertyId);
    }
    if (sortable) {
      sortablePropertyIds.add(propertyId);
    }
  }

  public final boolean removeProperty(final Object propertyId) {
    readOnlyPropertyIds.remove(propertyId);
    sortablePropertyIds.remove(propertyId);
    defaultValues.remove(propertyId);
    return propertyTypes.remove(propertyId) != null;
  }

  public final Collection<Object> getPropertyIds() {
    return new ArrayList<Object>(propertyTypes.keySet());
  }

  public final Collection<Object> getSortablePropertyIds() {
    final Collection<Object> ids = getPropertyIds();
    ids.retainAll(sortablePropertyIds);
    return ids;
  }

  public final Class<?> getPropertyType(final Object propertyId) {
    return propertyTypes.get(propertyId);
  }

  public final Object getPropertyDefaultValue(final Object propertyId) {
    return defaultValues.get(propertyId);
  }

  public final boolean isPropertyReadOnly(final Object propertyId) {
    return readOnlyPropertyIds.contains(propertyId);
  }

  public final boolean isCompositeItems() {
    return compositeItems;
  }

  public final int getBatchSize() {
    return batchSize;
  }

  public final void setBatchSize(final int batchSize) {
    this.batchSize = batchSize;
  }

  public final Object[] getSortPropertyIds() {
    return sortPropertyIds;
  }

  public final boolean[] getSortPropertyAscendingStates() {
    return sortPropertyAscendingStates;
  }

  public final void setSortState(final Object[] sortPropertyIds,
      final boolean[] ascendingStates) {
    this.sortPropertyIds = sortPropertyIds;
    this.sortPropertyAscendingStates = ascendingStates;
  }

}
