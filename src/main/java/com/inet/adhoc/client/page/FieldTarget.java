package com.inet.adhoc.client.page;

import com.inet.adhoc.base.model.FieldVO;

/**
 * Interface to support drag and drop to data elements
 * 
 * @see FieldList
 * @see PageTable
 *
 */
public interface FieldTarget
{
    /**
     * Add a field to the component. If the component should not support some fields meanwhile this method should NOT
     * add the field.
     * 
     * @param field the field to add.
     */
    public void addField( FieldVO field );

    /**
     * Checks whether a field may be added.
     * 
     * @param field the field to check
     * @return <code>true</code> in case the field is acceptable.
     */
    public boolean acceptsField( FieldVO field );
}
