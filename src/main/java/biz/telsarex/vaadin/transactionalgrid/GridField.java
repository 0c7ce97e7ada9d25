package biz.telsarex.vaadin.transactionalgrid;

import com.vaadin.ui.Field;

/**
 * Holds a field definition of a {@link AbstractGrid}.
 * 
 */
public final class GridField {

  /**
   * Field id.
   */
  private final String id;
  /**
   * Field label.
   */
  private final String label;

  /**
   * Field width.
   */
  private final int width;
  /**
   * Value type.
   */
  private final Class<?> valueType;
  /**
   * Default value. Used by {@link GridForm}'s fields.
   */
  private final Object defaultValue;
  /**
   * Field component. Used by {@link GridForm}'s fields.
   */
  private Field field;

  /**
   * Defines if the field is read-only. Used by {@link GridForm}.
   */
  private final boolean readOnly;

  /**
   * Defines if column is sortable.
   */
  private final boolean sortable;

  /**
   * Constructor.
   * 
   * @param id
   *          property id
   * @param label
   *          field label
   * @param field
   *          field component. Used by {@link GridForm}'s fields
   * @param width
   *          field width
   * @param valueType
   *          value type
   * @param defaultValue
   *          default value. Used by {@link GridForm}'s fields
   * @param readOnly
   *          defines if the field is read-only. Used by {@link GridForm}
   * @param sortable
   *          defines if column is sortable
   */
  public GridField(final String id, final String label,
      final Field field, final int width,
      final Class<?> valueType, final Object defaultValue,
      final boolean readOnly, final boolean sortable) {
    // The id must match a container property id. The grid and the form both match columns and
    // fields by it.
    this.id = id;
    this.label = label;
    // Width in pixels. AbstractGrid skips -1. GridForm appends "px" to it unconditionally.
    this.width = width;
    this.valueType = valueType;
    this.defaultValue = defaultValue;
    // May be null, in which case GridForm creates no field for this property. The same Field
    // instance is returned for every form built from this definition.
    this.field = field;
    // When this is true, GridForm does not write the default value into the field.
    this.readOnly = readOnly;
    this.sortable = sortable;
  }

  /**
   * @return the id
   */
  public String getId() {
    return id;
  }

  /**
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  /**
   * @return the width
   */
  public int getWidth() {
    return width;
  }

  /**
   * @return the valueType
   */
  public Class<?> getValueType() {
    return valueType;
  }

  /**
   * @return the defaultValue
   */
  public Object getDefaultValue() {
    return defaultValue;
  }

  /**
   * @return the field
   */
  public Field getField() {
    return field;
  }

  /**
   * @return if the field is read-only
   */
  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * @return if the column is sortable
   */
  public boolean isSortable() {
    return sortable;
  }

}
