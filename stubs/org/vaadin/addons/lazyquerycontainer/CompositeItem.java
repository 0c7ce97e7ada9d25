/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

import com.vaadin.data.Item;
import com.vaadin.data.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An item made of named sub-items. Its properties are those of its sub-items.
 */
public class CompositeItem implements Item {

  private static final long serialVersionUID = 1L;

  private final Map<Object, Item> items = new LinkedHashMap<Object, Item>();

  public final void addItem(final Object key, final Item item) {
    items.put(key, item);
  }

  public final Item getItem(final Object key) {
    return items.get(key);
  }

  @Override
  public final Property getItemProperty(final Object id) {
    for (Item item : items.values()) {
      final Property property = item.getItemProperty(id);
      if (property != null) {
        return property;
      }
    }
    return null;
  }

  @Override
  public final Collection<?> getItemPropertyIds() {
    final List<Object> ids = new ArrayList<Object>();
    for (Item item : items.values()) {
      ids.addAll(item.getItemPropertyIds());
    }
    return ids;
  }

  @Override
  public final boolean addItemProperty(final Object id, final Property property) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean removeItemProperty(final Object id) {
    throw new UnsupportedOperationException();
  }

}
