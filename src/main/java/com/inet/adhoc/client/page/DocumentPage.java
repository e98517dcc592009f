/*
 * Shows a report's title, author, comment and four header/footer options as text fields and check
 * boxes, and converts them to and from a DocumentVO. setUserChoices fills the components from a
 * DocumentVO, and getUserChoices builds a fresh one from their current state. Every typed edit or
 * check box toggle calls firePageChanged. Loading runs between setPageChangeEnabled(false) and
 * setPageChangeEnabled(true).
 */
package com.inet.adhoc.client.page;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHWizard;

import info.clearthought.layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The page with the document properties of the report: title, author, comment and what the page header and footer
 * show.
 */
public class DocumentPage extends PageComponent
{
    private JTextField title = new JTextField();

    private JTextField author = new JTextField();

    private JTextArea comment = new JTextArea();

    private JCheckBox date = new JCheckBox( Msg.getMsg( "Document.showDate" ) );

    private JCheckBox time = new JCheckBox( Msg.getMsg( "Document.showTime" ) );

    private JCheckBox pageNumber = new JCheckBox( Msg.getMsg( "Document.showPageNumber" ) );

    private JCheckBox recordNumber = new JCheckBox( Msg.getMsg( "Document.showRecordNumber" ) );

    /**
     * Creates the ui of this page.
     *
     * @param wizard the wizard to which this page is associated.
     */
    public DocumentPage( AHWizard wizard )
    {
        super( PageType.Document, wizard );
        // Two columns: labels at preferred width, and fields that take the rest. There are seven
        // rows: the third, for the comment, is a fixed 80 pixels high, and the others take their
        // preferred height.
        double p = TableLayout.PREFERRED;
        TableLayout layout = new TableLayout( new double[] { p, TableLayout.FILL }, new double[] { p, p, 80, p, p, p, p } );
        layout.setHGap( H_GAP );
        layout.setVGap( 5 );
        setLayout( layout );
        add( new JLabel( Msg.getMsg( "Document.title" ) ), "0,0" );
        add( title, "1,0" );
        add( new JLabel( Msg.getMsg( "Document.author" ) ), "0,1" );
        add( author, "1,1" );
        // The "l,t" alignment keeps this label at the top left of the tall comment row instead of
        // centred beside the text area.
        add( new JLabel( Msg.getMsg( "Document.comment" ) ), "0,2,l,t" );
        add( new JScrollPane( comment ), "1,2" );
        add( date, "1,3" );
        add( time, "1,4" );
        add( pageNumber, "1,5" );
        add( recordNumber, "1,6" );

        // One listener is shared by all three text documents, so insertions, removals and
        // attribute changes each report a page change.
        DocumentListener textListener = new DocumentListener()
        {
            @Override
            public void insertUpdate( DocumentEvent e )
            {
                firePageChanged();
            }

            @Override
            public void removeUpdate( DocumentEvent e )
            {
                firePageChanged();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                firePageChanged();
            }
        };
        // The title, author and comment components are all JTextComponents, so a single loop
        // attaches the listener to each document.
        for( JTextComponent text : new JTextComponent[] { title, author, comment } )
        {
            text.getDocument().addDocumentListener( textListener );
        }
        ItemListener optionListener = new ItemListener()
        {
            @Override
            public void itemStateChanged( ItemEvent e )
            {
                firePageChanged();
            }
        };
        // An ItemListener fires on both selecting and deselecting, so every toggle of these four
        // boxes reports a change.
        for( JCheckBox option : new JCheckBox[] { date, time, pageNumber, recordNumber } )
        {
            option.addItemListener( optionListener );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices( VO object )
    {
        // With no object, the components show the values of a new DocumentVO.
        DocumentVO document = object != null ? (DocumentVO)object : new DocumentVO();
        setPageChangeEnabled( false );
        try
        {
            // The title and comment are read for the default locale, but getUserChoices stores
            // them through the setters that take no locale.
            title.setText( document.getReportTitle( Locale.getDefault() ) );
            // Only a null author falls back to the configured default author; an empty string is
            // shown as it is.
            author.setText( document.getAuthor() != null ? document.getAuthor() : getAhWizard().getConfig().getDefaultAutor() );
            comment.setText( document.getComment( Locale.getDefault() ) );
            date.setSelected( document.getDate() );
            time.setSelected( document.getTime() );
            pageNumber.setSelected( document.getPageNumber() );
            recordNumber.setSelected( document.getRecordNumber() );
        }
        finally
        {
            // The finally block re-enables page changes even if a getter or setter throws while
            // loading.
            setPageChangeEnabled( true );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices()
    {
        // A new object is built on every call, so callers never share state with earlier results.
        DocumentVO document = new DocumentVO();
        document.setReportTitle( title.getText() );
        document.setAuthor( author.getText() );
        document.setComment( comment.getText() );
        document.setDate( date.isSelected() );
        document.setTime( time.isSelected() );
        document.setPageNumber( pageNumber.isSelected() );
        document.setRecordNumber( recordNumber.isSelected() );
        return document;
    }
}
