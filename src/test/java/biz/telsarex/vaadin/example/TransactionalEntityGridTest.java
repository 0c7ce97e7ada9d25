/*
 * Tests the grid, the filters and the form as ExampleApplication.init joins them, on a new
 * application per test after reseeding the five people. type enters filter text as a user would,
 * and names reads the container behind the grid. The last test runs main and fetches the served
 * page.
 */
package biz.telsarex.vaadin.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import biz.telsarex.vaadin.Person;
import biz.telsarex.vaadin.transactionalcontainer.TransactionalEntityContainer;
import biz.telsarex.vaadin.transactionalgrid.GridFilter;
import biz.telsarex.vaadin.transactionalgrid.TransactionalEntityGrid;

import com.vaadin.data.Item;
import com.vaadin.ui.Field;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;

/**
 * The grid and the form as the example joins them.
 */
public class TransactionalEntityGridTest {

  /**
   * JUnit makes a new test instance for each test, so each test gets its own application.
   */
  private final ExampleApplication application = new ExampleApplication();

  private TransactionalEntityGrid<Person> grid;

  private Table table;

  @Before
  public void startApplication() {
    ExampleApplication.putPeople();
    application.init();
    grid = application.grid;
    table = grid.getTable();
  }

  private List<String> names() {
    return TransactionalEntityContainerTest.names(application.container);
  }

  private void type(final int filter, final String text) {
    // The tests expect the container to be refiltered as soon as the value is set, without a
    // refresh.
    grid.getFilters().get(filter).getField().setValue(text);
  }

  @Test
  public void fieldsMakeColumnsWithTheStatusColumnFirst() {
    // The status column comes first, with an empty header and width 18, ahead of the fields'
    // columns.
    assertArrayEquals(new Object[] {"PROPERTY_ID_ITEM_STATUS", "id", "name", "age"},
        table.getVisibleColumns());
    assertArrayEquals(new String[] {"", "Id", "Name", "Age"}, table.getColumnHeaders());
    assertEquals(150, table.getColumnWidth("name"));
    assertEquals(18, table.getColumnWidth("PROPERTY_ID_ITEM_STATUS"));
    application.container.addEntity();
    final Label status = (Label) table.getColumnGenerator("PROPERTY_ID_ITEM_STATUS")
        .generateCell(table, application.container.firstItemId(), "PROPERTY_ID_ITEM_STATUS");
    // A new entity's status cell is a Label showing "+".
    assertEquals("+", status.getValue());

    final TransactionalEntityContainer<Person> container =
        ExampleApplication.createContainer(false, 10);
    // Without the status property, the grid shows only the fields' columns.
    container.removeContainerProperty("PROPERTY_ID_ITEM_STATUS");
    final TransactionalEntityGrid<Person> plainGrid =
        new TransactionalEntityGrid<Person>(new Table(), container);
    plainGrid.setFields(grid.getFields());
    assertArrayEquals(new Object[] {"id", "name", "age"}, plainGrid.getTable().getVisibleColumns());
  }

  @Test
  public void filterValuesAddClausesToTheFixedCriteria() {
    // Bob's id is read while all five people are listed.
    final String bobId = application.container.getEntityAt(1).getId().toString();
    final Field nameFilter = grid.getFilters().get(0).getField();
    assertEquals("Name like", nameFilter.getCaption());
    assertEquals(150, nameFilter.getWidth(), 0);
    assertSame(nameFilter, grid.getFilterLayout().getComponent(0));
    // "A%" is used as a like pattern, so only Ann remains.
    type(0, "A%");
    assertEquals(Arrays.asList("Ann"), names());
    type(0, "");
    type(1, "30");
    assertEquals(Arrays.asList("Ann", "Cid", "Dan"), names());
    // "3x" is not an Integer, so the age filter is dropped and all five people return.
    type(1, "3x");
    assertEquals(5, names().size());
    grid.setFixedWhereCriteria("e.age < :maximumAge");
    grid.setFixedWhereParameters(Collections.<String, Object>singletonMap("maximumAge", 38));
    type(1, "26");
    // The fixed limit of age < 38 and the typed minimum of 26 together keep Ann 30 and Dan 35.
    assertEquals(Arrays.asList("Ann", "Dan"), names());

    grid.setFilters(Arrays.asList(new GridFilter("minimumId", "id", "Minimum id",
        new TextField(), 60, " >= ", Long.class, bobId)));
    // The filter's default value is put into its new field.
    assertEquals(bobId, grid.getFilters().get(0).getField().getValue());
    grid.refresh();
    // The fixed criteria still hold after the filters are replaced, so Cid, aged 40, is missing.
    assertEquals(Arrays.asList("Bob", "Dan", "Eve"), names());
  }

  @Test
  public void selectedRowFillsTheForm() {
    assertNull(grid.getSelectedItemId());
    assertNull(grid.getSelectedItem());
    final Object bob = application.container.getIdByIndex(1);
    table.select(bob);
    assertEquals(bob, grid.getSelectedItemId());
    assertEquals("Bob", grid.getSelectedItem().getItemProperty("name").getValue());
    // The form edits the selected item itself.
    assertSame(grid.getSelectedItem(), application.form.getItem());
  }

  @Test
  public void formEditsTheItemInFieldOrderWithDefaults() {
    application.container.addEntity();
    table.select(application.container.firstItemId());
    final Item item = application.form.getItem();
    assertEquals(Arrays.asList("id", "name", "age"),
        new ArrayList<Object>(application.form.getForm().getItemPropertyIds()));
    final Field name = application.form.getForm().getField("name");
    assertEquals("Name", name.getCaption());
    assertEquals(150, name.getWidth(), 0);
    assertTrue(application.form.getForm().getField("id").isReadOnly());
    assertFalse(name.isReadOnly());
    assertEquals("New", item.getItemProperty("name").getValue());
    // The new entity carries the fields' defaults.
    assertEquals(18, item.getItemProperty("age").getValue());

    name.setValue("Fay");
    application.form.getForm().discard();
    // The form buffers its edits: discard restores "New", and a typed value reaches the item only
    // on commit.
    assertEquals("New", name.getValue());
    name.setValue("Fay");
    assertEquals("New", item.getItemProperty("name").getValue());
    application.form.getForm().commit();
    assertEquals("Fay", item.getItemProperty("name").getValue());
  }

  @Test
  public void exampleServesItsPage() throws Exception {
    // Port 0 gets a free port, which is released so that the server can bind it.
    final ServerSocket socket = new ServerSocket(0);
    final int port = socket.getLocalPort();
    socket.close();
    System.setProperty("example.port", String.valueOf(port));
    final Thread server = new Thread(() -> {
      try {
        ExampleApplication.main(new String[0]);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // A daemon thread, so the server's join does not keep the test JVM alive.
    server.setDaemon(true);
    server.start();
    // Up to 100 tries, 100 ms apart (about ten seconds), for as long as the connection is refused.
    for (int i = 0; i < 100; i++) {
      try (InputStream page = new URL("http://localhost:" + port + "/").openStream()) {
        // The "\\A" delimiter makes the whole page one token; the title comes from the window
        // caption "People".
        assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next()
            .contains("<title>People</title>"));
        return;
      } catch (java.net.ConnectException e) {
        Thread.sleep(100);
      }
    }
    throw new AssertionError("the example did not start");
  }

}
