/*
 * Serves an editable table of JPA-stored people as a Vaadin application in embedded Jetty. main
 * seeds five people and maps the Vaadin servlet to every path. For each session, init builds a
 * container, a grid whose columns and filters come from field and filter lists, a form over the
 * selected row, and four buttons. A form edit moves into the container's item when another row is
 * selected or Save is pressed, and it reaches the database only when the container commits. The
 * tests reuse the static factory, the seeding method and the package-private fields.
 */
package biz.telsarex.vaadin.example;

import biz.telsarex.vaadin.Person;
import biz.telsarex.vaadin.transactionalcontainer.TransactionalEntityContainer;
import biz.telsarex.vaadin.transactionalgrid.GridField;
import biz.telsarex.vaadin.transactionalgrid.GridFilter;
import biz.telsarex.vaadin.transactionalgrid.GridForm;
import biz.telsarex.vaadin.transactionalgrid.TransactionalEntityGrid;

import com.vaadin.Application;
import com.vaadin.data.Property;
import com.vaadin.terminal.gwt.server.ApplicationServlet;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import org.vaadin.addons.lazyquerycontainer.LazyQueryContainer;
import org.vaadin.addons.lazyquerycontainer.QueryItemStatus;

/**
 * Example application: a grid of people with filters, a form for the selected row, and add,
 * remove, save and discard buttons. Run {@link #main(String[])}; the port is the system property
 * "example.port", 8080 by default.
 */
public class ExampleApplication extends Application {

  private static final long serialVersionUID = 1L;

  /**
   * Shared by the seeding, the containers and the tests; each of them opens its own entity manager
   * from it.
   */
  static final EntityManagerFactory ENTITY_MANAGER_FACTORY =
      Persistence.createEntityManagerFactory("people");

  TransactionalEntityContainer<Person> container;

  TransactionalEntityGrid<Person> grid;

  GridForm form;

  /**
   * Replace all people in the database with five.
   */
  static void putPeople() {
    // The delete and the inserts share one transaction, so each call, as made before every test,
    // leaves exactly these five rows.
    final EntityManager entityManager = ENTITY_MANAGER_FACTORY.createEntityManager();
    entityManager.getTransaction().begin();
    entityManager.createQuery("delete from Person").executeUpdate();
    entityManager.persist(new Person("Ann", 30));
    entityManager.persist(new Person("Bob", 25));
    entityManager.persist(new Person("Cid", 40));
    entityManager.persist(new Person("Dan", 35));
    entityManager.persist(new Person("Eve", 20));
    entityManager.getTransaction().commit();
    entityManager.close();
  }

  /**
   * A container of people sorted by name, with temporary ids for new people.
   */
  static TransactionalEntityContainer<Person> createContainer(final boolean compositeItems,
      final int maximumNumberOfItems) {
    // Natively sorted on "name" ascending. With a maximum of 3, the tests see only Ann, Bob and
    // Cid, while the query result still counts five.
    final TransactionalEntityContainer<Person> container =
        new TransactionalEntityContainer<Person>(ENTITY_MANAGER_FACTORY.createEntityManager(),
            true, false, true, compositeItems, Person.class, maximumNumberOfItems,
            new Object[] {"name"}, new boolean[] {true}, "id");
    // Registered first, so the status column comes before the others; it is read-only with default
    // None.
    container.addContainerProperty(LazyQueryContainer.PROPERTY_ID_ITEM_STATUS,
        QueryItemStatus.class, QueryItemStatus.None, true, false);
    container.addContainerProperty("id", Long.class, null, true, true);
    container.addContainerProperty("name", String.class, null, false, true);
    container.addContainerProperty("age", Integer.class, null, false, true);
    return container;
  }

  @Override
  public void init() {
    container = createContainer(true, 100);
    // One array drives both the table columns and the form fields. A new row gets "New" and 18,
    // and id, which the database generates, is read-only.
    final GridField[] fields = {
        new GridField("id", "Id", new TextField(), 60, Long.class, null, true, true),
        new GridField("name", "Name", new TextField(), 150, String.class, "New", false, true),
        new GridField("age", "Age", new TextField(), 60, Integer.class, 18, false, true)};
    grid = new TransactionalEntityGrid<Person>(new Table(), container);
    grid.setFields(Arrays.asList(fields));
    // The name text is used as a like pattern, so "A%" keeps only Ann, and the age text is used as
    // a lower bound. Age text that is not an Integer, such as "3x", keeps all five people.
    grid.setFilters(Arrays.asList(
        new GridFilter("name", "name", "Name like", new TextField(), 150, " like ",
            String.class, ""),
        new GridFilter("minimumAge", "age", "Minimum age", new TextField(), 80, " >= ",
            Integer.class, "")));
    grid.getTable().setSelectable(true);
    form = new GridForm(Arrays.asList(fields));
    // Pending edits are committed into the row being left before the form moves to the new row;
    // otherwise switching rows would drop them.
    grid.getTable().addListener((Property.ValueChangeListener) event -> {
      // edits of the row left stay buffered in the container until Save or Discard
      if (form.getForm().isModified()) {
        form.getForm().commit();
      }
      form.setItem(grid.getSelectedItem());
    });

    final HorizontalLayout buttons = new HorizontalLayout();
    buttons.setSpacing(true);
    buttons.addComponent(new Button("Add", (Button.ClickListener) event -> {
      // A new entity becomes the first item, so selecting it opens the new entity in the form.
      container.addEntity();
      grid.getTable().select(container.firstItemId());
    }));
    buttons.addComponent(new Button("Remove", (Button.ClickListener) event -> {
      // Without a selection nothing happens. Afterwards the selection is cleared, because the
      // removed id no longer names a row.
      if (grid.getSelectedItemId() != null) {
        container.removeEntity(grid.getSelectedItemId());
        grid.getTable().setValue(null);
      }
    }));
    buttons.addComponent(new Button("Save", (Button.ClickListener) event -> {
      // The form is committed first, so its edits are in the item when the container writes to the
      // database.
      form.getForm().commit();
      container.commit();
      grid.getTable().setValue(null);
    }));
    buttons.addComponent(new Button("Discard", (Button.ClickListener) event -> {
      // Clearing the selection afterwards fires the listener with an unmodified form, so nothing
      // is committed back.
      form.getForm().discard();
      container.discard();
      grid.getTable().setValue(null);
    }));

    final VerticalLayout layout = new VerticalLayout();
    layout.setMargin(true);
    layout.setSpacing(true);
    layout.addComponent(grid);
    layout.addComponent(form);
    layout.addComponent(buttons);
    setMainWindow(new Window("People", layout));
  }

  public static void main(final String[] args) throws Exception {
    putPeople();
    final Server server = new Server(Integer.getInteger("example.port", 8080));
    // Sessions are needed because the Vaadin servlet keeps each Application instance in the HTTP
    // session.
    final ServletContextHandler context =
        new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(ApplicationServlet.class, "/*")
        .setInitParameter("application", ExampleApplication.class.getName());
    server.setHandler(context);
    server.start();
    // Blocks until the server stops, which is why the server test runs main on a daemon thread.
    server.join();
  }

}
