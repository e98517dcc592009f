package com.inet.adhoc.client.page;

/**
 * An integer key or a value together with a display label.
 */
public class LabeledValue
{
    /**
     * Stays 0 for instances created with a value; value stays null for those created with a key.
     */
    private int key;

    private Object value;

    private String label;

    /**
     * Creates a labeled integer key.
     * 
     * @param key the key
     * @param label the label, must not be null
     */
    public LabeledValue( int key, String label )
    {
        if( label == null )
        {
            throw new IllegalArgumentException( "'label' is null" );
        }
        this.key = key;
        this.label = label;
    }

    /**
     * Creates a labeled value.
     * 
     * @param value the value
     * @param label the label, must not be null
     */
    public LabeledValue( Object value, String label )
    {
        if( label == null )
        {
            throw new IllegalArgumentException( "'label' is null" );
        }
        this.value = value;
        this.label = label;
    }

    /**
     * Returns the key.
     * 
     * @return the key.
     */
    public int getKey()
    {
        return key;
    }

    /**
     * Returns the value.
     * 
     * @return the value.
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * Returns the label.
     * 
     * @return the label.
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equality and hash code use only the label; key and value are ignored, so two entries
        // with the same label but different keys are equal.
        return obj instanceof LabeledValue && label.equals( ( (LabeledValue)obj ).label );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return label.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return label;
    }
}
