/*
 * Exercises the container built by createContainer with room for three items, over the five people
 * reseeded before each test: Ann 30, Bob 25, Cid 40, Dan 35 and Eve 20. namesInDatabase reads
 * committed rows through a separate entity manager, while names reads the container's own
 * entities, so each test can tell a buffered change from a saved one.
 */
package biz.telsarex.vaadin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import biz.telsarex.vaadin.Person;
import biz.telsarex.vaadin.transactionalcontainer.TransactionalEntityContainer;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Before;
import org.junit.Test;

/**
 * The container as the example builds it, on the people the example puts in.
 */
public class TransactionalEntityContainerTest {

  private TransactionalEntityContainer<Person> container;

  @Before
  public void putPeople() {
    ExampleApplication.putPeople();
    // Three of the five people fit, so the window starts as Ann, Bob and Cid, in name order.
    container = ExampleApplication.createContainer(true, 3);
  }

  /** The names of the people in the database, sorted. */
  static List<String> namesInDatabase() {
    // A fresh entity manager sees only what was committed, not the container's buffer.
    final EntityManager entityManager =
        ExampleApplication.ENTITY_MANAGER_FACTORY.createEntityManager();
    final List<String> names = entityManager
        .createQuery("select p.name from Person p order by p.name", String.class).getResultList();
    entityManager.close();
    return names;
  }

  /** The names of the container's entities, in its order. */
  static List<String> names(final TransactionalEntityContainer<Person> container) {
    final List<String> names = new ArrayList<String>();
    for (Object id : container.getItemIds()) {
      names.add(container.getEntity(id).getName());
    }
    return names;
  }

  @Test
  public void windowHoldsAtMostTheMaximumOfTheQueryResult() {
    // size counts the window, while getQueryResultSize counts all five matching rows.
    assertEquals(3, container.size());
    assertEquals(5, container.getQueryResultSize());
    assertEquals(Arrays.asList("Ann", "Bob", "Cid"), names(container));
    final Object bob = container.getIdByIndex(1);
    // Stored people are identified by Long ids; a new person is not, as the adding test shows.
    assertTrue(bob instanceof Long && container.containsId(bob));
    assertEquals(1, container.indexOfId(bob));
    assertEquals("Bob", container.getItem(bob).getItemProperty("name").getValue());
    assertSame(container.getItem(bob), container.getItemAt(1));
    assertEquals(25, container.getContainerProperty(bob, "age").getValue());
    // An unknown id gives false, -1 and null rather than an exception.
    assertFalse(container.containsId(-1L));
    assertEquals(-1, container.indexOfId(-1L));
    assertNull(container.getItem(-1L));
    // Widening the window to 10 lets all five people in, so index 4 is Eve, last by name.
    container.setMaximumNumberOfItems(10);
    assertEquals(5, container.size());
    assertEquals("Eve", container.getEntityAt(4).getName());
  }

  @Test(expected = IndexOutOfBoundsException.class)
  public void indexOutsideTheWindowIsRefused() {
    // Index 3 lies past the three-item window, even though the query has five rows.
    container.getItemAt(3);
  }

  @Test
  public void orderFollowsContainerOrdered() {
    final Object ann = container.firstItemId();
    final Object bob = container.nextItemId(ann);
    final Object cid = container.lastItemId();
    assertEquals(cid, container.nextItemId(bob));
    assertEquals(ann, container.prevItemId(bob));
    // Ann and Cid have no neighbours past the window's ends, and unknown ids get null.
    assertNull(container.nextItemId(cid));
    assertNull(container.prevItemId(ann));
    assertNull(container.nextItemId(-1L));
    assertNull(container.prevItemId(-1L));
    assertTrue(container.isFirstId(ann) && container.isLastId(cid));
    assertFalse(container.isFirstId(bob) || container.isLastId(bob));

    // A filter that no one matches empties the container, so there is no first or last id and Ann
    // is neither.
    container.filter("e.name = :name", Collections.<String, Object>singletonMap("name", "Zed"));
    assertNull(container.firstItemId());
    assertNull(container.lastItemId());
    assertFalse(container.isFirstId(ann) || container.isLastId(ann));
  }

  @Test
  public void addedEntityIsInTheContainerUntilCommitSavesIt() {
    final Person person = container.addEntity();
    assertNull(person.getId());
    final Object itemId = container.firstItemId();
    // While its id is still null, a new entity's item id is its Item rather than a Long.
    assertTrue(itemId instanceof Item);
    assertSame(person, container.getEntity(itemId));
    // The window stays at three while the query result grows from five to six.
    assertEquals(3, container.size());
    assertEquals(6, container.getQueryResultSize());
    assertTrue(container.isModified());
    person.setName("Fay");
    // Nothing reaches the database before the commit.
    assertEquals(5, namesInDatabase().size());
    container.commit();
    assertTrue(namesInDatabase().contains("Fay"));
    assertTrue(person.getId() != null && !container.isModified());
  }

  @Test
  public void removedEntitiesAreDeletedOnCommit() {
    final Person bob = container.removeEntity(container.getIdByIndex(1));
    assertEquals("Bob", bob.getName());
    // With Bob gone, the window refills from below: Ann, Cid, Dan.
    assertEquals(Arrays.asList("Ann", "Cid", "Dan"), names(container));
    assertTrue(container.removeItem(container.firstItemId()));
    assertFalse(container.removeItem(-1L));
    container.commit();
    // Ann and Bob were removed, leaving Cid, Dan and Eve.
    assertEquals(Arrays.asList("Cid", "Dan", "Eve"), namesInDatabase());
    // The three people left all fit in the window, so removing all its items deletes every row.
    container.removeAllItems();
    assertEquals(0, container.size());
    container.commit();
    assertEquals(Collections.emptyList(), namesInDatabase());
  }

  @Test
  public void discardDropsAndCommitWritesChanges() {
    final Object ann = container.firstItemId();
    container.getContainerProperty(ann, "name").setValue("Amy");
    container.addEntity().setName("Fay");
    // An edit, an addition and a removal are all buffered, and discard drops all three together.
    container.removeItem(container.lastItemId());
    assertTrue(container.isModified());
    container.discard();
    assertFalse(container.isModified());
    assertEquals(Arrays.asList("Ann", "Bob", "Cid"), names(container));

    // The Long id read before the discard still names Ann, and "Amy" now sorts first in the
    // database.
    container.getContainerProperty(ann, "name").setValue("Amy");
    container.commit();
    assertFalse(container.isModified());
    assertEquals(Arrays.asList("Amy", "Bob", "Cid", "Dan", "Eve"), namesInDatabase());
  }

  @Test
  public void sortOrdersTheQueryAndRefreshReReads() {
    // By age descending the order is Cid 40, Dan 35, Ann 30, Bob 25, Eve 20, and the window keeps
    // the first three.
    container.sort(new Object[] {"age"}, new boolean[] {false});
    assertEquals(Arrays.asList("Cid", "Dan", "Ann"), names(container));
    // An empty sort falls back to the native sort on name.
    container.sort(new Object[0], new boolean[0]);
    assertEquals(Arrays.asList("Ann", "Bob", "Cid"), names(container));

    final EntityManager entityManager =
        ExampleApplication.ENTITY_MANAGER_FACTORY.createEntityManager();
    entityManager.getTransaction().begin();
    entityManager.persist(new Person("Abe", 50));
    entityManager.getTransaction().commit();
    // The row added outside the container is not counted until refresh reads again; Abe then sorts
    // first.
    assertEquals(5, container.getQueryResultSize());
    container.refresh();
    assertEquals(6, container.getQueryResultSize());
    assertEquals(Arrays.asList("Abe", "Ann", "Bob"), names(container));
  }

  @Test
  public void filterAppliesCriteriaWithNamedParameters() {
    // The criteria use alias e and a named parameter. age >= 30 keeps Ann, Cid and Dan, shown in
    // name order.
    container.filter("e.age >= :age", Collections.<String, Object>singletonMap("age", 30));
    assertEquals(Arrays.asList("Ann", "Cid", "Dan"), names(container));
    assertEquals(3, container.getQueryResultSize());
    // Empty criteria drop the filter, so all five people count again.
    container.filter("", Collections.<String, Object>emptyMap());
    assertEquals(5, container.getQueryResultSize());
  }

  @Test
  public void entitiesOfCompositeAndPlainItems() {
    assertEquals("Bob", container.getEntityAt(1).getName());
    assertEquals("Bob", container.getEntity(container.getIdByIndex(1)).getName());
    // A container with plain items, where the first one used composite items.
    container = ExampleApplication.createContainer(false, 3);
    assertEquals("Bob", container.getEntityAt(1).getName());
    assertEquals("Bob", container.getEntity(container.getIdByIndex(1)).getName());
  }

  @Test
  public void listenersAndTableAreToldOfEveryChange() {
    final List<Object> events = new ArrayList<Object>();
    container.addListener((Container.ItemSetChangeListener) events::add);
    container.addListener((Container.PropertySetChangeListener) events::add);
    // The table is attached to a layout; after the removal, its visible ids must match the
    // container's.
    final Table table = new Table(null, container);
    new VerticalLayout().addComponent(table);
    assertEquals(3, table.getVisibleItemIds().size());

    container.removeItem(container.firstItemId());
    assertEquals(Arrays.asList("Bob", "Cid", "Dan"), names(container));
    assertEquals(new ArrayList<Object>(container.getItemIds()),
        new ArrayList<Object>(table.getVisibleItemIds()));
    container.addItem();
    container.commit();
    container.sort(new Object[] {"age"}, new boolean[] {true});
    container.refresh();
    // Together, removeItem, addItem, commit, sort and refresh make five item-set events.
    assertEquals(5, events.size());

    container.addContainerProperty("note", String.class, "");
    assertEquals(String.class, container.getType("note"));
    // "note" was added without the sortable flag, unlike age.
    assertFalse(container.getSortableContainerPropertyIds().contains("note"));
    assertTrue(container.getSortableContainerPropertyIds().contains("age"));
    assertTrue(container.removeContainerProperty("note"));
    assertEquals(Arrays.asList("PROPERTY_ID_ITEM_STATUS", "id", "name", "age"),
        container.getContainerPropertyIds());
    // Adding and removing "note" adds two property-set events to the five.
    assertEquals(7, events.size());
  }

  @Test
  public void writeThroughCommitsEachChange() {
    assertFalse(container.isWriteThrough());
    container.getContainerProperty(container.firstItemId(), "name").setValue("Amy");
    // Switching write-through on commits the pending "Amy" edit at once.
    container.setWriteThrough(true);
    assertEquals("Amy", namesInDatabase().get(0));
    // From here on, each edit is committed as it is made.
    container.getContainerProperty(container.lastItemId(), "name").setValue("Cy");
    assertFalse(container.isModified());
    assertTrue(namesInDatabase().contains("Cy"));
  }

}
