package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * Extension that holds the name of a class to instantiate
 */
@JsonData
public class CreateInstanceExtension extends AbstractExtension {

  private String className;

  @SuppressWarnings( "unused" )
  private CreateInstanceExtension()
  {
    super( null );
  }

  /**
   * @param extensionID the extension ID
   * @param className the class to instantiate
   */
  public CreateInstanceExtension( String extensionID, String className )
  {
    super( extensionID );
    this.className = className;
  }

  /**
   * @return the class to instantiate
   */
  public String getClassToInstanciate()
  {
    return className;
  }
}
