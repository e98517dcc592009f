/*
 * Holds one extension identifier, fixed when a subclass constructs it and read back through the
 * getter.
 */
package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * Abstract extension point
 */
@JsonData
abstract public class AbstractExtension {

  /**
   * Not null-checked, so whatever value a subclass passes, null included, is returned unchanged.
   */
  private final String extensionID;

  protected AbstractExtension( String extensionID )
  {
    this.extensionID = extensionID;
  }

  /**
   * @return the extensionID
   */
  public String getExtensionID()
  {
    return extensionID;
  }
}
