package biz.telsarex.vaadin.transactionalgrid;

import com.vaadin.data.Item;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

/**
 * Custom component displaying a form. The data source can be defined by calling
 * {@link #setItem(Item)}.
 * 
 */
public class GridForm extends CustomComponent implements FormFieldFactory {

  private static final long serialVersionUID = 1L;

  /**
   * Form component.
   */
  private Form form;

  /**
   * Field definitions.
   */
  private List<GridField> fields;

  /**
   * Visible property ids.
   */
  private Object[] visibleProperties;

  /**
   * Constructor.
   * 
   * @param fields
   *          field definitions
   */
  public GridForm(final List<GridField> fields) {
    this.fields = fields;
    // create the root layout
    VerticalLayout rootLayout = new VerticalLayout();
    rootLayout.setSpacing(true);
    setCompositionRoot(rootLayout);

    // create the form
    form = new Form();
    // Read-through and write-through are both off, so edits stay in the fields until the form is
    // committed and can be discarded.
    form.setReadThrough(false);
    form.setWriteThrough(false);
    // The form asks this component for each field through createField.
    form.setFormFieldFactory(this);
    // Sized once from the field list. setItem fills it with ids in list order.
    visibleProperties = new Object[fields.size()];
    rootLayout.addComponent(form);

    final HorizontalLayout buttonLayout = new HorizontalLayout();
    rootLayout.addComponent(buttonLayout);
    buttonLayout.setSpacing(true);
  }

  /**
   * Return the form component.
   * 
   * @return the form component
   */
  public final Form getForm() {
    return form;
  }

  /**
   * Set data source of the form.
   * 
   * @param item
   *          data source item
   */
  public final void setItem(final Item item) {
    // A null item only clears the data source. Visible properties and defaults are applied only to
    // a real item.
    form.setItemDataSource(item);
    if (item != null) {
      for (int i = 0; i < fields.size(); i++) {
        final GridField field = fields.get(i);
        visibleProperties[i] = field.getId();
        // The default is written into the item property directly, not through the buffered field,
        // and only when the current value is null.
        if (item.getItemProperty(field.getId()).getValue() == null
            && field.getDefaultValue() != null) {
          item.getItemProperty(field.getId()).setValue(field.getDefaultValue());
        }
      }
      // Set after the defaults, so the form shows exactly the defined fields in list order.
      form.setVisibleItemProperties(visibleProperties);
    }
  }

  /**
   * Return data source of the form.
   * 
   * @return data source of the form
   */
  public final Item getItem() {
    return form.getItemDataSource();
  }

  @Override
  public final Field createField(final Item item, final Object propertyId,
      final Component uiContext) {
    for (GridField fieldDefinition : fields) {
      // The first definition with a matching id and a non-null field is used.
      if (propertyId.equals(fieldDefinition.getId())
          && fieldDefinition.getField() != null) {

        // reset property data source for custom classes based on an existing
        // field
        Field field = fieldDefinition.getField();
        // The shared field is detached from its previous property before the form binds it again.
        field.setPropertyDataSource(null);

        // set width
        field.setWidth(fieldDefinition.getWidth() + "px");
        // set caption
        field.setCaption(fieldDefinition.getLabel());
        // set read-only status
        field.setReadOnly(fieldDefinition.isReadOnly());
        // set default value
        if (!fieldDefinition.isReadOnly()) {
          field.setValue(fieldDefinition.getDefaultValue());
        }
        return fieldDefinition.getField();
      }
    }
    // or null if not defined
    return null;
  }

}
