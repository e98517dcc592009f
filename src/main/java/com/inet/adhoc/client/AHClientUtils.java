package com.inet.adhoc.client;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.Parameter;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.client.page.PageIcons;
import com.inet.viewer.PromptData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Diverse Utilities fuer die Anwendung.
 */
public class AHClientUtils
{
    /**
     * One shared instance is created on first use and returned by every call to getColoredIcon.
     * Each call overwrites its icon, color and mode, so a returned icon paints with the arguments
     * of the most recent call.
     */
    private static ColoredIcon coloredIconInstance;

    /**
     * Erstellt ein {@link ImageIcon} aus einem Bild-Namen. Die Bilder liegen alle direkt im Unterordner
     * <code>images</code>.
     *
     * @param name
     *            Bildname, z.B. table.gif
     * @return das Imageicon oder <code>null</code>, falls das Bild nicht im classpath gefunden wird.
     */
    public static ImageIcon getImageIcon( String name )
    {
        // The path is resolved relative to the package of AHBaseUtils, not this class, so the
        // images folder has to sit next to AHBaseUtils on the classpath.
        URL imageURL = AHBaseUtils.class.getResource( "images/" + name ); //$NON-NLS-1$
        if( imageURL == null )
        {
            return null;
        }

        return new ImageIcon( imageURL );
    }

    /**
     * Verkuerzt einen String auf eine gewisse Laenge: "Ein Satz zum verkürzen" -> "Ein Satz zum ve...";
     *
     * @param s
     *            String
     * @param width
     *            die gewuenschte Laenge
     * @param fontMetrics
     * @param appendPoints
     *            gibt an ob Auslassungspunkte an den String angehaengt werden sollen
     * @return der verkuerzte String
     */
    public static String clipString( String s, int width, FontMetrics fontMetrics, boolean appendPoints )
    {
        int actualWidth = fontMetrics.stringWidth( s );

        if( actualWidth <= width )
        {
            return s;
        }

        String ending = "..."; //$NON-NLS-1$

        int endingWidth = appendPoints ? fontMetrics.stringWidth( ending ) : 0;

        // This is the width left for text once room for the ellipsis is reserved. For example, a
        // 50 px limit with a 9 px "..." leaves 41 px. It can drop below zero for very small
        // limits.
        width -= endingWidth;

        // One character is removed per pass and the string is measured again. The loop stops at
        // the empty string, so a limit below zero yields "" or just "...".
        while( actualWidth > width && s.length() > 0 )
        {
            s = s.substring( 0, s.length() - 1 );
            actualWidth = fontMetrics.stringWidth( s );
        }

        // The ellipsis is appended even if every character was removed, so with appendPoints the
        // result is never shorter than "...".
        return appendPoints ? s + ending : s;
    }

    /**
     * Erzeugt abhaeningig vom Feldtype ein Icon.
     *
     * @param fieldVo
     *            das Feld
     * @return das Icon
     */
    public static Icon getIcon( FieldVO fieldVo )
    {
        return getIcon( fieldVo.getValueType() );
    }

    /**
     * Erzeugt abhaeningig vom Feldtype ein Icon.
     *
     * @param type
     *            der Feldtype
     * @return das Icon
     */
    public static Icon getIcon( int type )
    {
        // The numeric type codes are mapped one to one. Any code not listed, including 12 and 13,
        // gets the unknown-field icon.
        switch( type )
        {
            case 6:
                return PageIcons.binaryFieldIcon;
            case 7:
                return PageIcons.booleanFieldIcon;
            case 8:
                return PageIcons.stringFieldIcon;
            case 9:
                return PageIcons.numberFieldIcon;
            case 10:
                return PageIcons.currencyFieldIcon;
            case 11:
                return PageIcons.dateFieldIcon;
            case 14:
                return PageIcons.timeFieldIcon;
            case 15:
                return PageIcons.dateTimeFieldIcon;
            default:
                return PageIcons.unknownFieldIcon;
        }
    }

    /**
     * Erzeugt anhand des Typs ein passendes Icon.
     *
     * @param type
     *            der Typ der Tabellenquelle
     * @return das {@link Icon}
     */
    public static Icon getTSIcon( int type )
    {
        // Source types without a case here fall through to the unknown-field icon after the
        // switch.
        switch( type )
        {
            case TableSourceVO.TABLE:
            {
                return PageIcons.tableIcon;
            }
            case TableSourceVO.VIEW:
            {
                return PageIcons.viewIcon;
            }
            case TableSourceVO.SP:
            {
                return PageIcons.storedProcIcon;
            }
            case TableSourceVO.COMMAND:
            {
                return PageIcons.sqlIcon;
            }
        }
        return PageIcons.unknownFieldIcon;
    }

    /**
     * Erzeug einen {@link TableCellRenderer}, welcher fuer den String-Wert der Zelle das uebergebene Icon malt.
     *
     * @param icon
     *            das Icon, welches bei den Strings gemalt werden soll.
     * @return der {@link TableCellRenderer}
     */
    public static TableCellRenderer createIconRenderer( Icon icon )
    {
        // The icon is set once on the renderer, so every cell shows the same centered icon next to
        // its own value text.
        DefaultTableCellRenderer result = new DefaultTableCellRenderer();
        result.setHorizontalAlignment( SwingConstants.CENTER );
        result.setIcon( icon );

        return result;

    }

    /**
     * Erzeugt einen {@link TableCellRenderer}, welcher anhand des {@link SortOrderProvider} ein passendes Icon mit
     * Labeltext anagezeigt.
     *
     * @param provider
     *            provider
     * @return TableCellRenderer
     */
    public static TableCellRenderer createSortColumnRenderer( final SortOrderProvider provider )
    {

        return new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                            boolean hasFocus, int row, int column )
            {
                // The default renderer runs first so that text and selection/focus colors are set
                // before the alignment and icon are overridden.
                super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
                setHorizontalAlignment( SwingConstants.CENTER );
                GroupVO.SortOrder so = provider.getSortOrder( table, row, column );
                // Any order other than Original or Descending, including null, shows the ascending
                // icon.
                if( so == GroupVO.SortOrder.Original )
                {
                    setIcon( PageIcons.sortOriginalIcon );
                }
                else if( so == GroupVO.SortOrder.Descending )
                {
                    setIcon( PageIcons.sortDownIcon );
                }
                else
                {
                    setIcon( PageIcons.sortUpIcon );
                }
                return this;
            }

        };
    }

    /**
     * Prueft, ob der Suminhalt in einem Liste enthalten ist.
     *
     * @param sum
     *            der Suminhalt
     * @param list
     *            das Modell der Liste
     * @return boolean
     */
    public static boolean containsField( SumVO sum, ListModel list )
    {
        // Each element is compared with sum.getFirstField() via equals, so the sum must have a
        // first field. An empty model returns false.
        for( int i = 0; i < list.getSize(); i++ )
        {
            Object element = list.getElementAt( i );
            if( sum.getFirstField().equals( element ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Liefert zum uebergebenen Icon ein Icon, welches ab zweitletzten Pixel eine farbige Markierung zeigt oder
     * eingefaerbt ist. Es wird immer dieselbe Instanz wiederverwendet.
     *
     * @param icon
     *            das Icon
     * @param color
     *            die Farbe
     * @param dsIcon
     *            true zum Einfaerben des Icons, false fuer Markierung
     * @return das gefaerbte Icon
     */
    public static Icon getColoredIcon( Icon icon, Color color, boolean dsIcon )
    {
        if( coloredIconInstance == null )
        {
            coloredIconInstance = new ColoredIcon();
        }
        coloredIconInstance.icon = icon;
        coloredIconInstance.color = color;
        coloredIconInstance.dataSourceIcon = dsIcon;
        return coloredIconInstance;
    }

    private static class ColoredIcon implements Icon
    {

        /**
         * Tinted images are keyed by color alone and are never evicted. Each distinct color keeps
         * one image for as long as the class is loaded.
         */
        private static Map<Color, Image> iconCache = new HashMap<Color, Image>();

        private Icon icon;

        private Color color;

        private boolean dataSourceIcon;

        @Override
        public int getIconHeight()
        {
            // Width and height need a wrapped icon. Only paintIcon tolerates a null icon, by
            // painting nothing.
            return icon.getIconHeight();
        }

        @Override
        public int getIconWidth()
        {
            return icon.getIconWidth();
        }

        @Override
        public void paintIcon( Component comp, Graphics g, int x, int y )
        {
            if( icon != null )
            {
                g.setColor( color );
                int w = getIconWidth();
                int h = getIconHeight();

                if( dataSourceIcon )
                {
                    Image renderedIcon = iconCache.get( color );
                    if( renderedIcon == null )
                    {
                        // The icon is first painted at the origin of a transparent image. This
                        // gives the hue filter real pixels to work on, while the untouched
                        // background stays transparent.
                        BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_4BYTE_ABGR );
                        Graphics gr = image.getGraphics();
                        icon.paintIcon( comp, gr, 0, 0 );
                        renderedIcon = HueFilter.applyHueTint( image, color );
                        iconCache.put( color, renderedIcon );
                    }
                    g.drawImage( renderedIcon, x, y, null );
                }
                else
                {
                    icon.paintIcon( comp, g, x, y );
                    Graphics2D g2d = (Graphics2D)g;

                    g2d.setStroke( new BasicStroke( 0.5f ) );
                    g2d.setColor( color );

                    // The marker is 5x7 px, anchored at the bottom right. For a 16x16 icon at
                    // (0,0) it fills x 12..16 and y 9..15.
                    Rectangle ref = new Rectangle( x + w - 4, y + h - 7, 5, 7 );
                    g2d.fillRect( ref.x, ref.y, ref.width, ref.height );

                    g2d.setColor( Color.BLACK );
                    // Four black lines frame the filled area one pixel outside each side, leaving
                    // the corners open.
                    g2d.drawLine( ref.x, ref.y - 1, ref.x + ref.width - 1, ref.y - 1 );
                    g2d.drawLine( ref.x + ref.width, ref.y, ref.x + ref.width, ref.y + ref.height - 1 );
                    g2d.drawLine( ref.x, ref.y + ref.height, ref.x + ref.width - 1, ref.y + ref.height );
                    g2d.drawLine( ref.x - 1, ref.y, ref.x - 1, ref.y + ref.height - 1 );

                    // A lighter left edge and a dark gray second row give the marker its shading.
                    g2d.setColor( color.brighter() );
                    g2d.drawLine( ref.x, ref.y, ref.x, ref.y + ref.height - 1 );
                    g2d.setColor( Color.DARK_GRAY );
                    g2d.drawLine( ref.x, ref.y + 1, ref.x + ref.width - 1, ref.y + 1 );
                }
            }
        }

    }

    private static class HueFilter extends RGBImageFilter
    {
        private float hue;

        public HueFilter( Color color )
        {
            // Only the hue of the target color is kept. Each pixel keeps its own saturation and
            // brightness.
            float[] hsb = { 0, 0, 0 };
            hsb = Color.RGBtoHSB( color.getRed(), color.getGreen(), color.getBlue(), hsb );
            hue = hsb[0];
            // filterRGB ignores x and y, so the filter may be applied to the palette of an indexed
            // image instead of to every pixel.
            canFilterIndexColorModel = true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int filterRGB( int x, int y, int rgb )
        {
            // Fully transparent pixels pass through unchanged. All others keep their alpha bits
            // and get the target hue.
            int alpha = rgb & 0xFF000000;
            if( alpha == 0 )
            {
                return rgb;
            }
            int r = ( rgb >> 16 ) & 0xff;
            int g = ( rgb >> 8 ) & 0xff;
            int b = ( rgb ) & 0xff;
            float[] hsb = { 0, 0, 0 };
            hsb = Color.RGBtoHSB( r, g, b, hsb );
            rgb = Color.HSBtoRGB( hue, hsb[1], hsb[2] );
            // HSBtoRGB always returns opaque alpha, so the original alpha is put back. Example:
            // 0x80FF0000 with a blue target becomes a half-transparent, fully saturated blue.
            return ( rgb & 0xFFFFFF ) | alpha;
        }

        /**
         * Apply the tint to an image.
         *
         * @param image
         *            to which the hue tint is to be applied.
         * @return the image with the hue tint applied.
         */
        public static Image applyHueTint( Image image, Color color )
        {
            HueFilter hf = new HueFilter( color );
            FilteredImageSource ip = new FilteredImageSource( image.getSource(), hf );
            return Toolkit.getDefaultToolkit().createImage( ip );
        }
    }

    /**
     * Erzeugt ein Array von PromptDatas anhand der uebergebenen Parameter.
     *
     * @param parameters
     *            die List der Parameter
     * @return das Array
     */
    public static PromptData[] getPromptData( List<Parameter> parameters )
    {
        PromptData[] prompts = new PromptData[parameters.size()];
        for( int i = 0; i < parameters.size(); i++ )
        {
            int datatype = parameters.get( i ).getDataType();
            boolean isList = false;
            // A type of -1 passes through unchanged. Otherwise bit 0x80 marks a list and the low 7
            // bits are the type: 0x88 becomes list, type 8.
            if( datatype != -1 )
            {
                isList = ( datatype & 0x80 ) > 0;
                datatype = datatype & 0x7F;
            }
            prompts[i] = new PromptData( parameters.get( i ).getColumnName(), "", "", new String[] {}, new String[] {}, datatype, !isList, isList, //$NON-NLS-1$ //$NON-NLS-2$
                                         false, true, false, false, "", null, null ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return prompts;
    }

    /**
     * Ueberarbeitet die Parameter-Value-Liste mit den Ergebnissen des PromptingDialogs.
     *
     * @param prompts
     *            Objekte aus dem PromptingDialog
     * @param parameters
     *            Liste mit Parameter
     * @return Liste mit veraenderten Parametern
     */
    public static List<Parameter> setParameterValues( PromptData[] prompts, List<Parameter> parameters )
    {
        // Prompts and parameters are matched by position, so the counts must agree. A mismatch
        // throws before any parameter is changed.
        if( parameters.size() != prompts.length )
        {
            throw new IllegalStateException( "The count of prompts " + prompts.length //$NON-NLS-1$
                                             + " not same as the count of parameters " + parameters.size() ); //$NON-NLS-1$
        }
        Object[] param_values = getChosenValues( prompts );
        for( int i = 0; i < prompts.length; i++ )
        {
            // The Parameter objects of the given list are changed in place, and that same list is
            // returned.
            parameters.get( i ).setValue( param_values[i] );
        }

        return parameters;
    }

    private static final Object[] getChosenValues( PromptData[] prompts )
    {
        Object[] chosenValues = new Object[prompts.length];
        for( int i = 0; i < prompts.length; i++ )
        {
            chosenValues[i] = prompts[i].getChosenValue();
        }

        return chosenValues;
    }

    /**
     * Interface for providing the current display order on columns.
     */
    public static interface SortOrderProvider
    {
        /**
         * Liefert den Typ des Sortierung fuer eine gewisse Zelle.
         *
         * @param table
         *            die Tabelle
         * @param row
         *            Zeile
         * @param column
         *            Spalte
         * @return die Sortierung der Zelle
         */
        public GroupVO.SortOrder getSortOrder( JTable table, int row, int column );
    }

    public static String toDisplayName(TableSourceVO vo) {
        String name = vo.toString();
        // Only a trailing ";1" on stored-procedure names is removed ("proc;1" becomes "proc").
        // Other suffixes such as ";2" stay, and a null name is returned as is.
        if(vo.isSp() && name != null && name.endsWith( ";1" )) {
            name = name.substring( 0, name.length() - 2 );
        }
        return name;
    }

}
