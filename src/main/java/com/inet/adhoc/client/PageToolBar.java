/*
 * Shows a toolbar with one toggle button per wizard page type, and the wizard's current page
 * decides which button appears pressed. Buttons start hidden and disabled until updateButtons
 * shows and enables them by page type. Each button carries its page type name as its action
 * command, and clicks are forwarded to the single listener set through setActionListener.
 */
package com.inet.adhoc.client;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.page.PageType;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Werkzeugleiste mit je einem Umschaltknopf pro Seite des Wizards.
 */
public class PageToolBar extends JToolBar implements ActionListener
{

    /**
     * Queried by every button model to find the current page.
     */
    private AHWizard wizard;

    /**
     * Single receiver of button clicks; while it is null, clicks are dropped.
     */
    private ActionListener actionListener;

    /**
     * Groups the buttons, but the overridden isSelected in each model decides what is drawn as
     * pressed.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();

    public PageToolBar( AHWizard wizard )
    {
        super();
        this.wizard = wizard;
        setLayout( new FlowLayout( FlowLayout.LEFT, 3, 3 ) );
        setFloatable( false );
        initButtons();
    }

    /**
     * Adds the buttons in display order, where each number picks the image toolbar/N.png.
     * Afterwards only the Report button is visible, and no button is enabled.
     */
    protected void initButtons()
    {
        // erzeugt die Buttons gemaess des Default-Verhaltens.

        addPageButton( PageType.Report, 0 );
        addPageButton( PageType.Datasource, 1 );
        addPageButton( PageType.VisualLinking, 2 );
        addPageButton( PageType.DataView, 3 );
        addPageButton( PageType.Column, 4 );
        addPageButton( PageType.Filter, 5 );
        addPageButton( PageType.Groups, 6 );
        addPageButton( PageType.Summary, 7 );
        addPageButton( PageType.Chart, 8 );
        addPageButton( PageType.Crosstab, 9 );
        addPageButton( PageType.MailingLabel, 10 );
        addPageButton( PageType.Document, 11 );
        updateButtons( new ArrayList<PageType>( Arrays.asList( PageType.Report ) ), new ArrayList<PageType>(),
                       PageType.Report );
    }

    private void addPageButton( final PageType pageType, int icon )
    {
        // getImageIcon returns null when the image is missing, which leaves the button without an
        // icon.
        JToggleButton button = new JToggleButton( AHClientUtils.getImageIcon( "toolbar/" + icon + ".png" ) );
        button.setModel( new JToggleButton.ToggleButtonModel()
        {
            @Override
            public boolean isSelected()
            {
                // Selection is derived from the wizard each time it is queried, so the pressed
                // state follows page changes without any call to setSelected.
                return wizard.getCurrentPageComponent() != null && pageType == wizard.getCurrentPageComponent().getPageType();
            }
        } );
        button.setFocusable( false );
        button.setToolTipText( Msg.getMsg( pageType.getI18nKey() ) );
        button.setMargin( new Insets( 2, 2, 2, 2 ) );
        // Buttons stay hidden and disabled until updateButtons lists their page type.
        button.setVisible( false );
        button.setEnabled( false );
        button.addActionListener( this );
        // updateButtons reads this name back with PageType.valueOf.
        button.setActionCommand( pageType.name() );
        add( button );
        buttonGroup.add( button );
    }

    /**
     * A null list counts as empty. Buttons with the command ACTION_SHOW are always shown. Commands
     * that name no page type, or are null, make valueOf throw, and those buttons are left
     * unchanged.
     */
    public void updateButtons( List<PageType> visible, List<PageType> enabled, PageType selected )
    {
        Component[] components = getComponents();
        String command;
        for( Component component : components )
        {
            if( component instanceof AbstractButton )
            {
                command = ( (AbstractButton)component ).getActionCommand();
                if( "ACTION_SHOW".equals( command ) )
                {
                    component.setVisible( true );
                }
                else
                {
                    try
                    {
                        PageType pageType = PageType.valueOf( command );
                        component.setVisible( visible != null && visible.contains( pageType ) );
                        component.setEnabled( enabled != null && enabled.contains( pageType ) );
                    }
                    catch( RuntimeException ex )
                    {
                        // ignore
                    }
                }
            }
        }

    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Forwards the button's event unchanged, so the receiver can read the page type name from
        // getActionCommand.
        if( actionListener != null )
            actionListener.actionPerformed( e );
    }

    /**
     * Registriert einen ActionListener fuer die Aktionen der einzelne Buttons.
     * 
     * @param actionlistener
     *            ActionListener
     */
    public void setActionListener( ActionListener actionlistener )
    {
        actionListener = actionlistener;
    }

}
