package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * API to get information about the icon of an extension
 */
@JsonData
public interface IconExtension {

  /**
   * Return the icon path of the icon of this extension
   *
   * @return the icon path of the icon of this extension
   */
  public String getIconPath();

}
