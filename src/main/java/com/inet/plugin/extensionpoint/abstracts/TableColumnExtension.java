package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * Provide a extension info for table columns
 */
@JsonData
abstract public class TableColumnExtension extends AbstractExtension {

  private String columnDefinitionClass;
  private String headerString;
  private String headerImageName;

  /**
   * @param extensionID the extension ID
   * @param columnDefinitionClass The full qualified class name about the extension
   * @param headerString The string which is displayed in the header of the
   *          columns
   * @param headerImageName The header image name for the column
   */
  public TableColumnExtension( String extensionID, String columnDefinitionClass, String headerString, String headerImageName )
  {
    super( extensionID );
    this.columnDefinitionClass = columnDefinitionClass;
    this.headerString = headerString;
    this.headerImageName = headerImageName;
  }

  /**
   * return a full qualified class name for this extension for more detailed
   * information
   *
   * @return String full qualified class name
   */
  public String getExtensionClass()
  {
    return columnDefinitionClass;
  }

  /**
   * Get the header string to be used in the Header of the table column
   *
   * @return String to display in the Table header
   */
  public String getHeaderDisplayString()
  {
    return headerString;
  }

  /**
   * Get the header icon path to be used in the Header of the table column
   *
   * @return String image name of the icon to set as Image in the Table Header
   */
  public String getHeaderImageName()
  {
    return headerImageName;
  }

}
