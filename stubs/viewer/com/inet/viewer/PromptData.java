package com.inet.viewer;

import java.io.Serializable;

/**
 * Stand-in for the i-net report viewer library's <code>PromptData</code>: a prompt (parameter) of a report and the
 * value chosen for it.
 */
public class PromptData implements Serializable
{
    private final String name, promptText, description, editMask;

    private final String[] defaultValues, defaultValueDescriptions;

    private final int type;

    private final boolean discreteAllowed, multipleAllowed, rangeAllowed, editable, descriptionOnly, password;

    private final Object minValue, maxValue, chosenValue;

    /**
     * @param name the name of the prompt
     * @param promptText the text shown to the user
     * @param description the description of the prompt
     * @param defaultValues the values offered
     * @param defaultValueDescriptions the descriptions of the values offered
     * @param type the value type
     * @param discreteAllowed whether single values are allowed
     * @param multipleAllowed whether several values are allowed
     * @param rangeAllowed whether ranges are allowed
     * @param editable whether values other than the offered ones are allowed
     * @param descriptionOnly whether only the descriptions are shown
     * @param password whether the input is hidden
     * @param editMask the mask of the input
     * @param minValue the lowest allowed value, or null
     * @param maxValue the highest allowed value, or null
     */
    public PromptData( String name, String promptText, String description, String[] defaultValues,
                       String[] defaultValueDescriptions, int type, boolean discreteAllowed, boolean multipleAllowed,
                       boolean rangeAllowed, boolean editable, boolean descriptionOnly, boolean password,
                       String editMask, Object minValue, Object maxValue )
    {
        this.name = name;
        this.promptText = promptText;
        this.description = description;
        this.defaultValues = defaultValues;
        this.defaultValueDescriptions = defaultValueDescriptions;
        this.type = type;
        this.discreteAllowed = discreteAllowed;
        this.multipleAllowed = multipleAllowed;
        this.rangeAllowed = rangeAllowed;
        this.editable = editable;
        this.descriptionOnly = descriptionOnly;
        this.password = password;
        this.editMask = editMask;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.chosenValue = defaultValues != null && defaultValues.length > 0 ? defaultValues[0] : null;
    }

    /**
     * @return the value chosen for the prompt; the first offered value until one is chosen
     */
    public Object getChosenValue()
    {
        return chosenValue;
    }
}
