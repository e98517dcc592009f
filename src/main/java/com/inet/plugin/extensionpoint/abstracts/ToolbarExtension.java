package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * Extension to register a new toolbar item
 */
@JsonData
abstract public class ToolbarExtension extends ActionExtension {

  public static final String KEY_ACTION_LIST_PROVIDER = "actionListProviderClass";

  private final String customId;
  private char key = 0;

  /**
   * @param extensionID the UID of the extension
   * @param actionClass the class which handles the action
   * @param customId a unique custom id of the action, to customize the toolbar with this id.
   * @param text the text which will be displayed as tooltip
   * @param iconPath the icon name
   */
  public ToolbarExtension( String extensionID, String actionClass, String customId, String text, String iconPath )
  {
    super( extensionID, actionClass, text, iconPath );
    this.customId = customId;
  }

  /**
   * If the menuAction created by this extension is also a ActionListProvider
   *
   * @param actionListProviderClass
   */
  public void setActionListProviderClass( String actionListProviderClass )
  {
    addActionProperty( KEY_ACTION_LIST_PROVIDER, actionListProviderClass );
  }

  /**
   * If the menuAction created by this extension is also a ActionListProvider
   *
   * @return actionListProviderClass
   */
  public String getActionListProviderClass()
  {
    return getActionProperties().getProperty( KEY_ACTION_LIST_PROVIDER );
  }

  /**
   * @return the customId
   */
  public String getCustomId()
  {
    return customId;
  }

  /**
   * @return the key
   */
  public char getKey()
  {
    return key;
  }

  /**
   * @param key the key to set
   */
  public void setKey( char key )
  {
    this.key = key;
  }
}
