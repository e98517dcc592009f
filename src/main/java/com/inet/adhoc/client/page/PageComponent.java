package com.inet.adhoc.client.page;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHWizard;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Base component of a wizard page.
 */
public class PageComponent extends JComponent
{
    /**
     * GUI horizontal gap for all GUI components.
     */
    public static final int H_GAP = 10;

    /**
     * The wizard.
     */
    private AHWizard wizard;

    /**
     * The wizard page type.
     */
    private PageType pageType;

    /**
     * paging change allowed.
     */
    private boolean pageChangeEnabled = true;

    /**
     * Creates a new PageComponent.
     *
     * @param pageType the page type of this page.
     * @param wizard Wizard object to deliver page updates back to the wizard.
     *
     */
    public PageComponent( final PageType pageType, final AHWizard wizard )
    {
        this.pageType = pageType;
        this.wizard = wizard;
        setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
    }

    /**
     * sets the page data.
     * 
     *    @param object the pageData.
     */
    public void setPageData( final VO object )
    {
    }

    /**
     * sets the user choices.
     * 
     *    @param object the user choices.
     */
    public void setUserChoices( final VO object )
    {
    }

    /**
     * gets the selected user choices.
     * 
     *    @return VO the user choices.
     */
    public VO getUserChoices()
    {
        return ( null );
    }

    /**
     * get the page type for this page.
     * 
     * @return PageType the page type.
     */
    public PageType getPageType()
    {
        return ( pageType );
    }

    /**
     * Set the wizard to use.
     * 
     * @param wizard the wizard to use.
     */
    public void setAhWizard( final AHWizard wizard )
    {
        this.wizard = wizard;
    }

    /**
     * Get the wizard to use.
     * 
     * @return AHWizard the wizard.
     */
    public AHWizard getAhWizard()
    {
        return wizard;
    }

    /**
    * get the minimum height of this component.
    */
    @Override
    public Dimension getMinimumSize()
    {
        return new Dimension( 0, 0 );
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension( super.getPreferredSize().width, 300 );
    }

    /**
     * Inform the wizard about changes to the page.
     */
    public void firePageChanged()
    {
        if( pageChangeEnabled )
        {
            wizard.firePageChange( pageType );
        }
    }

    /**
     * set if the page should pass its changes via firePageChanged().
     *    @param enabled set new status.
     */
    protected void setPageChangeEnabled( boolean enabled )
    {
        this.pageChangeEnabled = enabled;
    }

}
