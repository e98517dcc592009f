package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.JsonData;

/**
 * Extension to register a dialog tab by the name of its class.
 */
@JsonData
public abstract class DialogTabExtension extends AbstractExtension {
  private final String dialogTabClass;

  /**
   * @param extensionId id of this dialog tab, maybe null
   * @param dialogTabClass class of this dialog tab
   */
  public DialogTabExtension( String extensionId, String dialogTabClass )
  {
    super( extensionId );
    this.dialogTabClass = dialogTabClass;

  }

  /**
   * @return class of this tab
   */
  public String getDialogTabClass()
  {
    return dialogTabClass;
  }

}
