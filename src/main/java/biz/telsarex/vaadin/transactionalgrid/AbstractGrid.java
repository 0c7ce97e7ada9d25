package biz.telsarex.vaadin.transactionalgrid;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.vaadin.addons.lazyquerycontainer.LazyQueryContainer;
import org.vaadin.addons.lazyquerycontainer.QueryItemStatusColumnGenerator;

/**
 * Custom component displaying a list of data and a filter form.
 * 
 */
public abstract class AbstractGrid extends CustomComponent {

  /**
   * Pixel width of the generated item status column.
   */
  private static final int STATUS_COLUMN_WIDTH = 18;

  private static final long serialVersionUID = 1L;

  private List<GridField> fields;

  private List<GridFilter> filters;

  /**
   * Table component.
   */
  private Table table;

  /**
   * Layout containing filters
   */
  private HorizontalLayout filterLayout;

  /**
   * Constructor.
   * 
   * @param table
   *          table component to display data
   * @param container
   *          data source of the table
   */
  public AbstractGrid(final Table table, final Container container) {
    // create the root layout
    final VerticalLayout rootLayout = new VerticalLayout();
    rootLayout.setSpacing(true);
    setCompositionRoot(rootLayout);

    // create the filter/search layout
    filterLayout = new HorizontalLayout();
    filterLayout.setSpacing(true);
    rootLayout.addComponent(filterLayout);

    // create the table
    final VerticalLayout tableLayout = new VerticalLayout();
    rootLayout.addComponent(tableLayout);
    this.table = table;
    // Immediate mode sends selection changes to the server at once. Write-through passes table
    // edits straight to the container.
    table.setImmediate(true);
    table.setWriteThrough(true);
    tableLayout.addComponent(table);
    table.setContainerDataSource(container);
  }

  /**
   * Return the data source of the table.
   * 
   * @return the data source of the table
   */
  protected final Container getContainer() {
    return table.getContainerDataSource();
  }

  /**
   * Return the table displaying data.
   * 
   * @return the table displaying data
   */
  public final Table getTable() {
    return table;
  }

  /**
   * Set the field definitions of the table.
   * 
   * @param fieldDefinitions
   *          the field definitions of the table
   */
  public final void setFields(final List<GridField> fieldDefinitions) {
    this.fields = fieldDefinitions;
    final List<Object> visibleColumnIds = new ArrayList<Object>();
    final List<String> visibleColumnLabels = new ArrayList<String>();
    // The status column is shown only if the container exposes it. It comes first and has an empty
    // header.
    if (getContainer().getContainerPropertyIds().contains(
        LazyQueryContainer.PROPERTY_ID_ITEM_STATUS)) {
      visibleColumnIds.add(LazyQueryContainer.PROPERTY_ID_ITEM_STATUS);
      visibleColumnLabels.add("");
    }
    for (GridField fieldDefinition : fieldDefinitions) {
      visibleColumnIds.add(fieldDefinition.getId());
      visibleColumnLabels.add(fieldDefinition.getLabel());
    }
    // Ids and labels are collected in parallel, because headers are matched to columns by
    // position.
    table.setVisibleColumns(visibleColumnIds.toArray());
    table.setColumnHeaders(visibleColumnLabels.toArray(new String[0]));
    for (GridField fieldDefinition : fieldDefinitions) {
      // A width of -1 leaves the table's default column width.
      if (fieldDefinition.getWidth() != -1) {
        table.setColumnWidth(fieldDefinition.getId(), fieldDefinition
            .getWidth());
      }
    }
    if (getContainer().getContainerPropertyIds().contains(
        LazyQueryContainer.PROPERTY_ID_ITEM_STATUS)) {
      table.setColumnWidth(LazyQueryContainer.PROPERTY_ID_ITEM_STATUS,
          STATUS_COLUMN_WIDTH);
      // The generator draws the status cell for this column id.
      table.addGeneratedColumn(LazyQueryContainer.PROPERTY_ID_ITEM_STATUS,
          new QueryItemStatusColumnGenerator());
    }
  }

  /**
   * Set the filter definitions of the table. A change of a filter value
   * refreshes the grid.
   * 
   * @param filterDefinitions
   *          the filter definitions of the table
   */
  public final void setFilters(final List<GridFilter> filterDefinitions) {
    this.filters = filterDefinitions;
    // Removing the old components lets a repeated call replace the filters instead of appending
    // them.
    filterLayout.removeAllComponents();
    for (GridFilter filterDefinition : filterDefinitions) {
      filterDefinition.getField().setWidth(filterDefinition.getWidth() + "px");
      filterDefinition.getField().setCaption(filterDefinition.getLabel());
      // The default value is set before the listener is attached, so setting it does not trigger a
      // refresh.
      filterDefinition.getField().setValue(filterDefinition.getDefaultValue());
      ((AbstractComponent) filterDefinition.getField()).setImmediate(true);
      filterDefinition.getField().addListener(
          new Property.ValueChangeListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void valueChange(
                final Property.ValueChangeEvent valueChangeEvent) {
              // A change in any filter reloads the whole container through the subclass.
              refresh();
            }
          });
      filterLayout.addComponent(filterDefinition.getField());
    }
  }

  /**
   * Get the field definitions of the table.
   * 
   * @return the field definitions of the table
   */
  public final List<GridField> getFields() {
    return fields;
  }

  /**
   * Get the filter definitions of the table.
   * 
   * @return the filter definitions of the table
   */
  public final List<GridFilter> getFilters() {
    return filters;
  }

  /**
   * Reload data.
   */
  public final void refresh() {
    refreshContainer();
  }

  /**
   * Refresh the container after a filter value changed. Implementation differs
   * depending on a type of a container.
   */
  protected abstract void refreshContainer();

  /**
   * Get the identifier of the selected item or null.
   * 
   * @return the identifier of the selected item or null
   * @see com.vaadin.ui.Table#getValue()
   */
  public final Object getSelectedItemId() {
    return table.getValue();
  }

  /**
   * Get the selected item or null.
   * 
   * @return the selected item or null
   */
  public final Item getSelectedItem() {
    // With nothing selected, itemId is null. TransactionalContainer returns null for an unknown
    // id.
    final Object itemId = table.getValue();
    return getContainer().getItem(itemId);
  }

  /**
   * Get the layout containing filters.
   * 
   * @return layout containing filters
   */
  public final HorizontalLayout getFilterLayout() {
    return filterLayout;
  }

}
