package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * Extension point for adding additional components
 */
@JsonData
public class AdditionalComponentsExtension extends CreateInstanceExtension {
  /**
   * @param extensionID the extension ID
   * @param extensionClass the class to instantiate
   */
  public AdditionalComponentsExtension( String extensionID, String extensionClass )
  {
    super( extensionID, extensionClass );
  }
}
