/*
 * Stand-in for the Lazy Query Container add-on, which no registry serves here. Written from its
 * callers in this project, with only the members they call.
 */
package org.vaadin.addons.lazyquerycontainer;

/**
 * The buffered state of an item.
 */
public enum QueryItemStatus {
  None, Added, Modified, Removed
}
