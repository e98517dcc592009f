package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * Extension that defines a data filter by a type and its values.
 */
@JsonData
abstract public class DataFilterExtension extends AbstractExtension {

  private int type;
  private int[] values;

  /**
   * @param extensionId
   * @param type
   * @param values
   */
  public DataFilterExtension( String extensionId, int type, int[] values )
  {
    super( extensionId );
    this.type = type;
    this.values = values;
  }

  /**
   * @return the type
   */
  public int getType()
  {
    return type;
  }

  /**
   * @return the values
   */
  public int[] getValues()
  {
    return values;
  }

}
