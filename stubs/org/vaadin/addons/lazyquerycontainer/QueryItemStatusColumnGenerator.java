/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

/**
 * Shows an item's {@link QueryItemStatus} as short text: "+" added, "*" modified, "-" removed.
 */
public class QueryItemStatusColumnGenerator implements Table.ColumnGenerator {

  private static final long serialVersionUID = 1L;

  private static final String[] TEXTS = {"", "+", "*", "-"};

  @Override
  public Component generateCell(final Table source, final Object itemId,
      final Object columnId) {
    final Property property = source.getContainerProperty(itemId, columnId);
    final Object status = property == null ? null : property.getValue();
    return new Label(status instanceof QueryItemStatus
        ? TEXTS[((QueryItemStatus) status).ordinal()] : "");
  }

}
