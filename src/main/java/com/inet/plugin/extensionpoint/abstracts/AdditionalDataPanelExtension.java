package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * Extension to add an extra data panel
 */
@JsonData
public class AdditionalDataPanelExtension extends CreateInstanceExtension {
  /**
   * @param extensionID the extension Id
   * @param extensionClass the class that should create this panel
   */
  public AdditionalDataPanelExtension( String extensionID, String extensionClass )
  {
    super( extensionID, extensionClass );
  }
}
