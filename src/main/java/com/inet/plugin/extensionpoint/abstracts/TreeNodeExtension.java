package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * Extension to register a tree node with an icon, a text, a description and an rpc command.
 */
@JsonData
abstract public class TreeNodeExtension extends AbstractExtension implements IconExtension {

  private final String rpcCommand;
  private final String text;
  private final String iconPath;
  private final String description;

  /**
   * @param extensionId
   * @param rpcCommand
   * @param text
   * @param description
   * @param iconPath
   */
  public TreeNodeExtension( String extensionId, String rpcCommand, String text, String description, String iconPath )
  {
    super( extensionId );
    this.rpcCommand = rpcCommand;
    this.text = text;
    this.description = description;
    this.iconPath = iconPath;
  }

  /**
   * @return icon path to the image to draw
   */
  @Override
  public String getIconPath()
  {
    return iconPath;
  }

  public String getRpcCommand()
  {
    return rpcCommand;
  }

  /**
   * @return the text of this node
   */
  public String getText()
  {
    return text;
  }

  /**
   * @return the description of this node
   */
  public String getDescription()
  {
    return description;
  }

}
