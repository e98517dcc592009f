package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * Helper class to create Menu actions.
 */
@JsonData
abstract public class MenuExtension extends ActionExtension {

  private String group;
  private String[] menuPath;

  @SuppressWarnings("unused")
  private MenuExtension()
  {
    super( null, null, null, null );
  }

  /**
   * @param extensionID
   * @param actionClass
   * @param text
   * @param iconPath
   */
  public MenuExtension( String extensionID, String actionClass, String text, String iconPath )
  {
    super( extensionID, actionClass, text, iconPath );
  }

  /**
   * Set the group for the menu item. This group enable possibility for an logic
   * grouping of actions in the same action group or menu.
   *
   * @param group to set
   */
  public void setGroup( String group )
  {
    this.group = group;
  }

  /**
   * Define the menuPath to the action.
   *
   * @param menuPath the custom path in the menu structure.
   */
  public void setMenuPath( String[] menuPath )
  {
    this.menuPath = menuPath;
  }

  /**
   * @return group
   */
  public String getGroup()
  {
    return group;
  }

  /**
   * @return the menuPath
   */
  public String[] getMenuPath()
  {
    return menuPath;
  }
}
