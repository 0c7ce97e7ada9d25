/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

import com.vaadin.data.Item;

import java.util.List;

/**
 * A query that reads items from a data source and saves the buffered changes to it.
 */
public interface Query {

  /** @return the number of items the query gives */
  int size();

  /** @return the items from startIndex on, at most count */
  List<Item> loadItems(int startIndex, int count);

  /** @return an item holding a new, unsaved object */
  Item constructItem();

  /** Write the added, modified and removed items to the data source. */
  void saveItems(List<Item> addedItems, List<Item> modifiedItems, List<Item> removedItems);

  /** Drop changes made to the objects of these items. */
  void discardItems(List<Item> items);

}
