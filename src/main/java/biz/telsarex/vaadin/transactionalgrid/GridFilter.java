package biz.telsarex.vaadin.transactionalgrid;

import com.vaadin.ui.Field;

/**
 * Holds a filter definition of a {@link AbstractGrid}.
 * 
 */
public final class GridFilter {

  /**
   * Field id.
   */
  private String id;
  /**
   * Field property id.
   */
  private String propertyId;

  /**
   * Field label.
   */
  private String label;

  /**
   * Field width.
   */
  private int width;
  /**
   * Field component.
   */
  private Field field;
  /**
   * Criteria operator.
   */
  private String criteriaOperator;
  /**
   * Value type.
   */
  private Class<?> valueType;
  /**
   * Default value.
   */
  private Object defaultValue;

  /**
   * Constructor.
   * 
   * @param id
   *          filter id
   * @param propertyId
   *          filter property id
   * @param label
   *          filter label
   * @param field
   *          field component
   * @param width
   *          field width
   * @param criteriaOperator
   *          criteria operator
   * @param valueType
   *          value type
   * @param defaultValue
   *          default value
   */
  public GridFilter(final String id, final String propertyId,
      final String label, final Field field, final int width,
      final String criteriaOperator, final Class<?> valueType,
      final Object defaultValue) {
    this.id = id;
    this.propertyId = propertyId;
    this.label = label;
    // Width in pixels. AbstractGrid.setFilters appends "px" to it.
    this.width = width;
    // setFilters adds this field instance to the filter layout and attaches a refresh listener to
    // it. Calling setFilters again with the same definition adds another listener.
    this.field = field;
    this.criteriaOperator = criteriaOperator;
    this.valueType = valueType;
    // setFilters writes this value into the field before attaching its change listener.
    this.defaultValue = defaultValue;
  }

  /**
   * @return the id
   */
  public String getId() {
    return id;
  }

  /**
   * @return the propertyId
   */
  public String getPropertyId() {
    return propertyId;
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
   * @return the field
   */
  public Field getField() {
    return field;
  }

  /**
   * @return the operator
   */
  public String getCriteriaOperator() {
    return criteriaOperator;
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

}
