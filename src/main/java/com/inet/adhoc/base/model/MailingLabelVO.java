package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.awt.Insets;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The MailingLabelVO describes a name, height ,width, margins (top, bottom, left, right), unit (centimetre, millimetre,
 * ...), gaps and direction {@code rightDown}.
 */
public class MailingLabelVO extends VO
{
    /**
     * Name of the first preset, whose dimensions and margins are all zero. The preset entries are
     * shared instances with setters, so changing one changes it for every user; edit a copy()
     * instead. Preset arguments are name, width, height, hGap, vGap and margins, and Insets takes
     * top, left, bottom, right. No preset sets a unit, so each keeps UNIT_CM.
     */
    public static final String CUSTOM_MAILING_LABEL_NAME =  "mailingLabels.custom";

	/**
	 * All the opportunities MailingLabel
	 */
    public static final MailingLabelVO[] MAILING_LABELS = new MailingLabelVO[]{ 
    	new MailingLabelVO( CUSTOM_MAILING_LABEL_NAME, 0, 0, 0, 0, new Insets( 0, 0, 0, 0 ) ),
        new MailingLabelVO( "mailingLabels.avery5267", 2519, 720, 450, 0, new Insets( 720, 404, 720, 404 ) ),
        new MailingLabelVO( "mailingLabels.avery5160", 3780, 1440, 180, 0, new Insets( 720, 270, 720, 270 ) ),
        new MailingLabelVO( "mailingLabels.avery5260", 3780, 1440, 180, 0, new Insets( 720, 270, 720, 270 ) ),
        new MailingLabelVO( "mailingLabels.avery5161", 5759, 1440, 270, 0, new Insets( 720, 224, 720, 207 ) ),
        new MailingLabelVO( "mailingLabels.avery5261", 5759, 1440, 270, 0, new Insets( 720, 224, 720, 207 ) ),
        new MailingLabelVO( "mailingLabels.avery5162", 5759, 1918, 270, 0, new Insets( 1199, 224, 1199, 207 ) ),
        new MailingLabelVO( "mailingLabels.avery5262", 5759, 1918, 270, 0, new Insets( 1199, 224, 1199, 207 ) ),
        new MailingLabelVO( "mailingLabels.avery5163", 5759, 2879, 270, 0, new Insets( 720, 224, 720, 207 ) ),
        new MailingLabelVO( "mailingLabels.avery5164", 5759, 4798, 270, 0, new Insets( 720, 224, 720, 207 ) ),
        new MailingLabelVO( "mailingLabels.avery5660", 4078, 1440, 0, 0, new Insets( 720, 0, 720, 0 ) ),
        new MailingLabelVO( "mailingLabels.avery5662", 6119, 1918, 0, 0, new Insets( 1202, 0, 1202, 0 ) ),
        new MailingLabelVO( "mailingLabels.avery5663", 6119, 1918, 0, 0, new Insets( 720, 0, 720, 0 ) ),
        new MailingLabelVO( "mailingLabels.avery5165", 12238, 15838, 0, 0, new Insets( 0, 0, 0, 0 ) ),
        new MailingLabelVO( "mailingLabels.avery5266", 4949, 960, 809, 0, new Insets( 720, 764, 720, 764 ) ),
        new MailingLabelVO( "mailingLabels.avery5196", 3959, 3959, 0, 360, new Insets( 720, 180, 720, 180 ) ),
        new MailingLabelVO( "mailingLabels.avery5096", 3959, 3959, 0, 360, new Insets( 720, 180, 720, 180 ) ),
        new MailingLabelVO( "mailingLabels.avery5896", 3959, 3959, 0, 360, new Insets( 720, 180, 720, 180 ) ),
        new MailingLabelVO( "mailingLabels.avery5198", 5039, 2400, 720, 0, new Insets( 720, 720, 720, 720 ) ),
        new MailingLabelVO( "mailingLabels.avery5199", 4410, 2638, 341, 0, new Insets( 1320, 1539, 1320, 1539 ) ),
        new MailingLabelVO( "mailingLabels.videoCassetteSpine", 8369, 960, 0, 0, new Insets( 720, 1935, 720, 1935 ) ),
        new MailingLabelVO( "mailingLabels.avery5095", 4859, 3358, 540, 240, new Insets( 839, 990, 840, 990 ) ),
        new MailingLabelVO( "mailingLabels.avery5395", 4859, 3358, 540, 240, new Insets( 839, 990, 840, 990 ) ),
        new MailingLabelVO( "mailingLabels.avery5895", 4859, 3358, 540, 240, new Insets( 839, 990, 840, 990 ) ),
        new MailingLabelVO( "mailingLabels.avery5383", 5039, 3120, 0, 0, new Insets( 1680, 1080, 1677, 1080 ) ),
        new MailingLabelVO( "mailingLabels.avery5883", 5039, 3120, 0, 0, new Insets( 1680, 1080, 1677, 1080 ) ),
        new MailingLabelVO( "mailingLabels.avery5384", 5759, 4319, 0, 0, new Insets( 1620, 360, 1620, 360 ) ),
        new MailingLabelVO( "mailingLabels.avery5385", 5759, 3120, 0, 0, new Insets( 1680, 360, 1677, 360 ) ),
        new MailingLabelVO( "mailingLabels.avery5386", 5759, 4319, 0, 0, new Insets( 1440, 2519, 1440, 2519 ) ),
        new MailingLabelVO( "mailingLabels.avery5388", 5759, 4319, 0, 0, new Insets( 1440, 2519, 1440, 2519 ) ),
        new MailingLabelVO( "mailingLabels.avery5389", 8389, 5759, 0, 0, new Insets( 2160, 1800, 2160, 1800 ) ),
        new MailingLabelVO( "mailingLabels.avery5294", 3599, 3599, 360, 0, new Insets( 720, 360, 720, 360 ) )
        };

    /**
     * all constant vars in inch
     */
    public static final int UNIT_INCH = 0;

    /**
     * all constant vars in Centimeter
     */
    public static final int UNIT_CM = 1;

    /**
     * all constant vars in Millimeter
     */
    public static final int UNIT_MM = 2;

    /**
     * all constant vars in twips (twentieths of a point)
     */
    public static final int UNIT_TWIPS = 3;

    private String name;

    private int width;

    private int height;

    private int hGap;

    private int vGap;

    /**
     * Default unit, changed only by setUnit and readXMLElement.
     */
    private int unit = UNIT_CM;

    /**
     * Replaced by setMargins; readXMLElement writes into this object in place.
     */
    private Insets margins = new Insets( 0, 0, 0, 0 );

    private boolean rightDown;

    /**
     * Constructs a new MailingLabelVO with the given name, width, height, horizontal gap, vertical gap and margins.
     *
     * @param name the name of new MailingLabelVO.
     * @param width the width of new MailingLabelVO.
     * @param height the height of new MailingLabelVO.
     * @param hGap the horizontal gap of new MailingLabelVO.
     * @param vGap the vertical gap of new MailingLabelVO.
     * @param margins the margins of new MailingLabelVO.
     */
    public MailingLabelVO( String name, int width, int height, int hGap, int vGap, Insets margins )
    {
        if( name == null )
        {
            throw new IllegalArgumentException( "name is null" );
        }
        this.name = name;

        this.width = width;
        this.height = height;
        this.hGap = hGap;
        this.vGap = vGap;

        // Null margins throw IllegalArgumentException here as well; the Insets object is kept by
        // reference.
        setMargins( margins );
    }

    /**
     * Constructs a new MailingLabelVO with the given name.
     *
     * @param name the name of new MailingLabelVO.
     */
    public MailingLabelVO( String name )
    {
        if( name == null )
        {
            throw new IllegalArgumentException( "name is null" );
        }
        // Dimensions and gaps stay zero, margins empty and unit UNIT_CM.
        this.name = name;
    }

    /**
     * Constructs an unnamed new MailingLabelVO. This constructor gives only access to clients in the same package.
     */
    MailingLabelVO()
    {
    }

    /**
     * Returns name of this MailingLabel.
     *
     * @return the name of this MailingLabelVO.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns width of this MailingLabel.
     *
     * @return the width of this MailingLabelVO.
     */
    public double getWidth()
    {
        // Stored as int; the double return only widens it.
        return width;
    }

    /**
     * Set the new width of this MailingLabel.
     *
     * @param width the width of this MailingLabelVO.
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * Returns height of this MailingLabel.
     *
     * @return the height of this MailingLabelVO.
     */
    public double getHeight()
    {
        return height;
    }

    /**
     * Set the new height of this MailingLabel.
     *
     * @param height the height of this MailingLabelVO.
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * Returns hGap of this MailingLabel.
     *
     * @return the hGap of this MailingLabelVO.
     */
    public double getHGap()
    {
        return hGap;
    }

    /**
     * Set the new hGap of this MailingLabel.
     *
     * @param gap the hGap of this MailingLabelVO.
     */
    public void setHGap( int gap )
    {
        this.hGap = gap;
    }

    /**
     * Returns vGap of this MailingLabel.
     *
     * @return the vGap of this MailingLabelVO.
     */
    public double getVGap()
    {
        return vGap;
    }

    /**
     * Set the new vGap of this MailingLabel.
     *
     * @param gap the vGap of this MailingLabelVO.
     */
    public void setVGap( int gap )
    {
        this.vGap = gap;
    }

    /**
     * Returns unit type of this MailingLabel.
     *
     * @return the unit type of this MailingLabelVO.
     */
    public int getUnit()
    {
        return unit;
    }

    /**
     * Set the new unit type of this MailingLabel.
     *
     * @param unit the unit type of this MailingLabelVO.
     */
    public void setUnit( int unit )
    {
        this.unit = unit;
    }

    /**
     * Returns whether the label printed downwind.
     *
     * @return whether the label printed downwind.
     */
    public boolean isRightDown()
    {
        return rightDown;
    }

    /**
     * Set whether the label printed downwind.
     *
     * @param rightDown whether the label printed downwind.
     */
    public void setRightDown( boolean rightDown )
    {
        this.rightDown = rightDown;
    }

    /**
     * @return the margins of this mailingLabelVO.
     */
    public Insets getMargins()
    {
        // Returns the stored Insets, so changing its fields changes this label, or a preset.
        return margins;
    }

    /**
     * @param margins the margins to set of this mailingLabelVO.
     */
    public void setMargins( Insets margins )
    {
        if( margins == null )
        {
            throw new IllegalArgumentException( "Parameter 'margins' is null." );
        }
        // The reference is kept, not copied, so later changes to the caller's Insets show here.
        this.margins = margins;
    }

    /**
     * Returns a copy of this MailingLabelVO.
     *
     * @return a copy of this MailingLabelVO
     */
    @Override
    public MailingLabelVO copy()
    {
        // Goes through the name constructor, so a label whose name is still null throws
        // IllegalArgumentException here. Margins are cloned so the copy is independent.
        MailingLabelVO tmp = new MailingLabelVO( this.name );
        tmp.width = this.width;
        tmp.height = this.height;
        tmp.hGap = this.hGap;
        tmp.vGap = this.vGap;
        tmp.unit = this.unit;
        tmp.rightDown = this.rightDown;
        tmp.margins = ( Insets )this.margins.clone();
        return tmp;
    }

    /**
     * Determines whether the width, height, gaps and margins of this mailingLabelVO and the given one are equal. The
     * names are not compared.
     *
     * @param that the reference mailingLabelVO with which to compare.
     * @return {@code true} if the dimensions are equal;{@code false} otherwise.
     */
    public boolean equalDimension( MailingLabelVO that )
    {
        // Ignores name, unit and rightDown, so the same numbers in different units count as equal.
        // A null argument throws NullPointerException.
        if( this.width != that.width )
        {
            return false;
        }
        if( this.height != that.height )
        {
            return false;
        }
        if( this.hGap != that.hGap )
        {
            return false;
        }
        if( this.vGap != that.vGap )
        {
            return false;
        }
        if( !this.margins.equals( that.margins ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Converts this MailingLabelVO to a XML element
     *
     * @param document the recent xml document form the adhoc file
     * @param locale the reference locale
     * @return create and return the xml element for this mailingLabel.
     */
    @Override
    public Element getXMLElement( Document document, Locale locale )
    {
        Element mailingLabelElement = document.createElement( AdHocXmlTag.MailingLabel.name() );
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.name, name );
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.width, String.valueOf( width ) );
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.height, String.valueOf( height ) );
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.hgap, String.valueOf( hGap ) );
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.vgap, String.valueOf( vGap ) );
        // The unit is written as its int code; for example, UNIT_MM becomes "2".
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.unitType, String.valueOf( unit ) );
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.isRightDown,
                                        String.valueOf( rightDown ) );
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.marginTop,
                                        String.valueOf( margins.top ) );
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.marginBottom,
                                        String.valueOf( margins.bottom ) );
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.marginRight,
                                        String.valueOf( margins.right ) );
        AdHocXmlAttribute.setAttribute( mailingLabelElement, AdHocXmlAttribute.marginLeft,
                                        String.valueOf( margins.left ) );

        return mailingLabelElement;
    }

    /**
     * Parse the XML element and copy all XML attributes of the parent {@code mailingLabelElement} to the member fields
     * of this object.
     *
     * @param mailingLabelElement from which the properties are taken.
     */
    @Override
    public void readXMLElement( Element mailingLabelElement )
    {
        // Fields are set in order, so a non-numeric value throws NumberFormatException with the
        // earlier fields already changed.
        this.name = AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.name );
        this.width = Integer.parseInt( AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.width ) );
        this.height =
            Integer.parseInt( AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.height ) );
        this.hGap = Integer.parseInt( AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.hgap ) );
        this.vGap = Integer.parseInt( AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.vgap ) );
        this.unit =
            Integer.parseInt( AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.unitType ) );
        // Anything but "true", ignoring case, reads as false.
        this.rightDown =
            Boolean.parseBoolean( AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.isRightDown ) );
        // Writes into the current Insets object, so any holder of that reference, such as a preset
        // sharing it, sees the new margins.
        margins.top =
            Integer.parseInt( AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.marginTop ) );
        margins.bottom =
            Integer.parseInt( AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.marginBottom ) );
        margins.right =
            Integer.parseInt( AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.marginRight ) );
        margins.left =
            Integer.parseInt( AdHocXmlAttribute.getAttribute( mailingLabelElement, AdHocXmlAttribute.marginLeft ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        // Never empty, even when all dimensions are zero.
        return false;
    }

    /**
     * Determines whether the object specified by the obj object is equal to the MailingLabelVO object.
     *
     * @param obj the reference object with which to compare.
     * @return {@code true} if this object is the same as the obj argument; {@code false} otherwise.
     */
    @Override
    public boolean equals( Object obj )
    {
        // Compares every field, including name and unit, so unlike equalDimension, labels
        // differing only in name are not equal. Insets equality compares all four sides.
        if( !( obj instanceof MailingLabelVO ) )
        {
            return false;
        }
        MailingLabelVO other = ( MailingLabelVO )obj;
        if( this.rightDown != other.rightDown )
        {
            return false;
        }
        if( this.height != other.height )
        {
            return false;
        }
        if( this.hGap != other.hGap )
        {
            return false;
        }
        if( this.unit != other.unit )
        {
            return false;
        }
        if( this.vGap != other.vGap )
        {
            return false;
        }
        if( this.width != other.width )
        {
            return false;
        }
        if( this.name == null ? other.name != null : !this.name.equals( other.name ) )
        {
            return false;
        }
        if( this.margins == null ? other.margins != null : !this.margins.equals( other.margins ) )
        {
            return false;
        }
        return true;
    }
}
