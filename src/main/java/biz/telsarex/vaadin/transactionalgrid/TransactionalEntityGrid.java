/*
 * Builds one query condition and a map of named parameters from the fixed where clause and the
 * current filter field values, then passes both to the container's filter method. refreshContainer
 * combines the two sources; the fixed criteria and parameters live in fields set through the
 * accessors and are read on each refresh.
 */
package biz.telsarex.vaadin.transactionalgrid;

import biz.telsarex.vaadin.transactionalcontainer.TransactionalEntityContainer;

import com.vaadin.ui.Table;

import java.util.HashMap;
import java.util.Map;

public class TransactionalEntityGrid <T> extends AbstractGrid{
	private static final long serialVersionUID = 1L;

	/**
	 * Used only when non-empty; otherwise fixedWhereParameters are not added either.
	 */
	private String fixedWhereCriteria = null;
	private Map<String, Object> fixedWhereParameters = new HashMap<String, Object>();

	public TransactionalEntityGrid(Table table, TransactionalEntityContainer<T> container){
		super(table, container);
	}

	@Override
	protected final void refreshContainer(){
		TransactionalEntityContainer<T> container = (TransactionalEntityContainer<T>) getContainer();
		StringBuilder whereCriteria = new StringBuilder();
		Map<String, Object> whereParameters = new HashMap<String, Object>();

		//add fixed condition if not empty
		if(fixedWhereCriteria != null && fixedWhereCriteria.length() != 0){
			whereCriteria.append(fixedWhereCriteria);
			if(fixedWhereParameters.size() > 0) whereParameters.putAll(fixedWhereParameters);			
		}

		if(getFilters() != null){
			for(GridFilter filterDefinition : getFilters()){

				Object value = filterDefinition.getField().getValue();

				// An empty string counts as no value, so this filter adds no condition.
				if(value instanceof String && ((String) value).length() == 0){
					value = null;
				}

				if(value == null){
					continue;
				}

				//convert String field values to the filter's numeric value type
				if(! value.getClass().equals(filterDefinition.getValueType()) && value instanceof String){


					// Text that is no number counts as no value, like an empty string.
					try{
						// Only Long and Integer are parsed; for other value types the text is
						// passed on unchanged.
						if(filterDefinition.getValueType().equals(Long.class)){
							value = Long.parseLong((String) value);
						}

						if(filterDefinition.getValueType().equals(Integer.class)){
							value = Integer.parseInt((String) value);
						}
					}catch(NumberFormatException e){
						continue;
					}
				}

				// Each term is "e." + property + operator + ":" + id with no spaces added, so the
				// operator carries its own spacing; e.g. fixed "e.active = true", property age,
				// operator " > ", id f1 and text "30" as Long give "e.active = true and e.e.age >
				// :f1" minus the doubled prefix, that is "e.active = true and e.age > :f1", with
				// f1 = 30L.
				whereParameters.put(filterDefinition.getId(), value);
				if(whereCriteria.length() != 0) whereCriteria.append(" and ");
				whereCriteria.append("e.");
				whereCriteria.append(filterDefinition.getPropertyId());
				whereCriteria.append(filterDefinition.getCriteriaOperator());
				whereCriteria.append(":");
				whereCriteria.append(filterDefinition.getId());
			}
		}

		container.filter(whereCriteria.toString(), whereParameters);
	}

	public final String getFixedWhereCriteria() {
		return fixedWhereCriteria;
	}

	public final void setFixedWhereCriteria(String fixedWhereCriteria) {
		this.fixedWhereCriteria = fixedWhereCriteria;
	}

	public final Map<String, Object> getFixedWhereParameters() {
		return fixedWhereParameters;
	}

	/**
	 * Keeps the given map itself, so later changes to it take effect at the next refresh.
	 */
	public final void setFixedWhereParameters(Map<String, Object> fixedWhereParameters) {
		this.fixedWhereParameters = fixedWhereParameters;
	}
}
