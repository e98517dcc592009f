package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

import java.util.Properties;

/**
 * Helper class to create actions
 */
@JsonData
abstract public class ActionExtension extends AbstractExtension implements IconExtension {

  public static final String KEY_SELECTABLE = "selectableAction";

  private String actionClass;
  private String text;
  private String iconPath;
  private String toolTipMessage;
  private String actionCommand;
  private boolean selectable;
  private Properties actionProperties;

  @SuppressWarnings("unused")
  private ActionExtension()
  {
    super( null );
  }

  /**
   * @param extensionID may be null
   * @param actionClass class to execute this action
   * @param text for the action
   * @param iconPath to the icon
   */
  public ActionExtension( String extensionID, String actionClass, String text, String iconPath )
  {
    super( extensionID );
    this.actionClass = actionClass;
    this.text = text;
    this.iconPath = iconPath;
  }

  /**
   * Set a ToolTip Message
   *
   * @param toolTipMessage to show
   */
  public void setToolTip( String toolTipMessage )
  {
    this.toolTipMessage = toolTipMessage;
  }

  /**
   * set the action command
   *
   * @param actionCommand
   */
  public void setActionCommand( String actionCommand )
  {
    this.actionCommand = actionCommand;
  }

  /**
   * @param selectable true if this is a selectable entry otherwise false
   */
  public void setSelectable( boolean selectable )
  {
    this.selectable = selectable;
  }

  /**
   * @return actionClass
   */
  public String getActionClass()
  {
    return actionClass;
  }

  /**
   * @return text
   */
  public String getText()
  {
    return text;
  }

  /**
   * @return the iconPath
   */
  @Override
  public String getIconPath()
  {
    return iconPath;
  }

  /**
   * @return toolTipMessage
   */
  public String getToolTipMessage()
  {
    return toolTipMessage;
  }

  /**
   * @return actionCommand
   */
  public String getActionCommand()
  {
    return actionCommand;
  }

  /**
   * @return true if this is a selectable entry otherwise false
   */
  public boolean isSelectable()
  {
    return selectable;
  }

  /**
   * Add action property. For possible properties see the subclasses for its
   * definition.
   *
   * @param key to add
   * @param value to set
   */
  public void addActionProperty( String key, String value )
  {
    if( actionProperties == null ) {
      actionProperties = new Properties();
    }
    actionProperties.setProperty( key, value );
  }

  /**
   * @return the actionProperties
   */
  public Properties getActionProperties()
  {
    return actionProperties != null ? actionProperties : new Properties();
  }
}
