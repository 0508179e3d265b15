/*
 * Groups PrinterImage objects that are each checked and painted once per tray number over the
 * inclusive range _start.._end. The ResourceBundle constructor finds the series name under
 * "config.graphic.series.<which>" and builds a key prefix from it. It reads start, end and order
 * under that prefix, then creates images numbered 1, 2, ... until constructing one throws
 * MissingResourceException. check clears every image and returns the union of the areas each image
 * reports per tray. paint walks the same range, descending when order is "reverse", passing each
 * tray and the caller's offset to every image.
 */
package com.dranotia.clientui.device.printer.graphic;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Series
{
    /**
     * Images are kept in insertion order, and check and paint visit them in that order within each
     * tray.
     */
    protected
    void
    addPrinterImage(PrinterImage printerImage)
    {
        _images.add( printerImage );
    }

    protected
    Rectangle
    check(String project, String application)
    {
        for( Iterator it = _images.iterator(); it.hasNext(); )
        {
            PrinterImage printerImage = (PrinterImage)it.next();
            // Every image is cleared once, before the tray loop starts, not once per tray.
            printerImage.clear();
        }

        // The same (0,0) offset object is passed to every check call and is not changed here.
        Point offset = new Point( 0, 0 );
        // An empty Rectangle has zero size rather than negative size, so union keeps the origin: a
        // single image area of (10,10,5,5) yields (0,0,15,15). If _start > _end no check runs and
        // (0,0,0,0) is returned.
        Rectangle area = new Rectangle();
        // The range is inclusive: with start 1 and end 3, each image is checked for trays 1, 2 and
        // 3.
        for( int tray = _start; tray <= _end; tray++ )
        {
            for( Iterator it = _images.iterator(); it.hasNext(); )
            {
                PrinterImage printerImage = (PrinterImage)it.next();
                area = area.union( printerImage.check( tray, offset, project, application ) );
            }
        }

        return( area );
    }

    protected
    void
    paint(Graphics graphics, Point offset)
    {
        // Reverse changes only the tray order; within each tray, images are still painted in list
        // order.
        if( _reverse )
        {
            for( int tray = _end; tray >= _start; tray-- )
            {
                Integer bin = new Integer( tray );

                for( Iterator it = _images.iterator(); it.hasNext(); )
                {
                    PrinterImage printerImage = (PrinterImage)it.next();
                    printerImage.paint( graphics, bin, offset );
                }
            }

            return;
        }

        for( int tray = _start; tray <= _end; tray++ )
        {
            Integer bin = new Integer( tray );

            for( Iterator it = _images.iterator(); it.hasNext(); )
            {
                PrinterImage printerImage = (PrinterImage)it.next();
                printerImage.paint( graphics, bin, offset );
            }
        }
    }

    /**
     * The value of "config.graphic.series.<which>" names the series. If it is "duplex", the prefix
     * becomes "config.graphic.duplex." and the range key is "config.graphic.duplex.start". That
     * first lookup is outside any try, so a missing series key escapes the constructor as
     * MissingResourceException.
     */
    protected
    Series(int which, ResourceBundle protocol, HashMap shapes)
    throws MissingResourceException
    {
        StringBuffer buffer1 = new StringBuffer();
        buffer1.append( "config.graphic." );
        buffer1.append( protocol.getString( "config.graphic.series." + which ) );
        buffer1.append( "." );
        String prefix = buffer1.toString();

        // Start and end share one fallback: if end is missing, a start value that was already read
        // is reset to 1 as well.
        try
        {
            String key = prefix + START;
            _start = new Integer( protocol.getString( key ) ).intValue();

            key = prefix + END;
            _end = new Integer( protocol.getString( key ) ).intValue();
        }
        catch( MissingResourceException missingResource )
        {
            _start = 1;
            _end = 1;
        }

        try
        {
            String key = prefix + ORDER;
            // The comparison is exact and case-sensitive; a missing key or any other value means
            // ascending order.
            _reverse = ( protocol.getString( key ) ).equals( REVERSE );
        }
        catch( MissingResourceException missingResource )
        {
            _reverse = false;
        }

        // Images are numbered from 1; the first missing key ends the list.
        int index = 1;
        try
        {
            for( ; ; index++ )
            {
                String imagePrefix = prefix + index + ".";
                // Each image gets its own prefix, such as "config.graphic.duplex.1.", along with
                // the series range.
                PrinterImage printerImage = new PrinterImage( imagePrefix, _start, _end, shapes, protocol );
                addPrinterImage( printerImage );
            }
        }
        catch( MissingResourceException missingResource )
        {
            // This exception is the normal end of the list, and images added before it stay in the
            // series.
            return;
        }
    }

    /**
     * Builds a series without configuration; images are then supplied through addPrinterImage.
     */
    protected
    Series(int start, int end, boolean reverse)
    {
        _start = start;
        _end = end;
        _reverse = reverse;
    }

    int _start;
    int _end;
    LinkedList _images;
    boolean _reverse;

    protected static final String ORDER = "order";
    protected static final String REVERSE = "reverse";
    protected static final String START = "start";
    protected static final String END = "end";

    {
        // The instance initializer runs before either constructor body, so _images already exists
        // when the configuration loop adds images.
        _images = new LinkedList();
    }
}
