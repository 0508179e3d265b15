/*
 * Swing panel that shows a printer's rendered graphic, built from the object ids the conduit
 * publishes under "<printer>.graphicIds". initialize chooses an image source and wraps it in a
 * GraphicsInput and a PaintImg. The source is either classpath images selected by the mapped
 * family id and color scheme (when LocalFiles is set) or the printer's own "graphics" element
 * through GraniteImageDataLoader. It then registers for "deviceGraphics" updates and passes the
 * current ids through event. event, on the Swing thread, computes the placement, sizes the panel
 * and paints into an off-screen BufferedImage that paint copies at the origin. initialize must run
 * before any event, because event uses _gi and _paintImg.
 */
package com.dranotia.clientui.device.printer.graphic;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.showImg.ClasspathImageDataLoader;
import com.dranotia.showImg.ColorScheme;
import com.dranotia.showImg.FamilyId;
import com.dranotia.showImg.GetBitmapPlacement;
import com.dranotia.showImg.GraphicsInput;
import com.dranotia.showImg.ImageDataLoader;
import com.dranotia.showImg.ImageInfo;
import com.dranotia.showImg.PaintImg;

import core.Element;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ShowPrtPrinterGraphic extends MVPanel implements EventListener
{
    /**
     * parameters must hold "Target" as the printer name String and "LocalFiles" as a Boolean; a
     * missing LocalFiles entry fails at unboxing with NullPointerException.
     */
    public
    ShowPrtPrinterGraphic(OutputConduit conduit, Hashtable parameters)
    {
        super( conduit );

        _printer = (String)parameters.get( TARGET );

        _localFiles = ( (Boolean)parameters.get( LOCAL_FILES ) ).booleanValue();

        setLayout( new BorderLayout() );
        setBackground( Color.white );
    }

    /**
     * resource and component are not used. All work, including reading element's children, is
     * deferred to the event dispatch thread, so the panel size and _image change only there.
     */
    public void
    event(String resource, String component, final Element element)
    {
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void
                run()
                {
                    // Each child becomes one int id, in child order; an element with no children
                    // gives an empty id array.
                    int[] _ids = new int[ element.getNumChildren() ];
                    for( int i = 0; i< _ids.length; i++)
                    {
                        _ids[ i ] = element.getChild( i ).intValue();
                    }

                    _gi.setObjectIds( _ids );
                    // The placement decides the image size, and the panel's minimum and preferred
                    // sizes follow it so the layout reserves exactly that area.
                    ImageInfo imageInfo = _getBmPlace.getBitmapPlacement( _gi );
                    Dimension size = new Dimension( imageInfo.getImageWidth(), imageInfo.getImageHeight() );
                    setMinimumSize( size );
                    setPreferredSize( size );

                    // Each event replaces the previous buffer with a new one; TYPE_INT_RGB has no
                    // alpha channel.
                    _image = new BufferedImage( size.width, size.height, BufferedImage.TYPE_INT_RGB );
                    _paintImg.setImageInfo( imageInfo );
                    _paintImg.setImageAreaWidth( size.width );
                    _paintImg.setImageAreaHeight( size.height );
                    // PaintImg renders once per event into the buffer; paint only copies the
                    // buffer, so ordinary repaints do not run PaintImg again.
                    _paintImg.paint( _image.getGraphics() );
                    revalidate();
                    repaint();
                }
            }
        );
    }

    public
    void
    initialize()
    {
        try
        {
            ImageDataLoader imgDataLoader = null;

            if ( _localFiles )
            {
                // Map the printer's family id.
                String path = _printer + ".familyId";
                // The raw family id read from the conduit is translated by FamilyId.map before it
                // selects classpath images; the color scheme below is translated the same way.
                int familyId = FamilyId.map( _conduit.getData( path ).intValue() );

                // Map the printer's color scheme.
                path = _printer + ".configuration.summary.colorScheme";
                int colorScheme = ColorScheme.map( _conduit.getData( path ).intValue() );

                // Create the ImageDataLoader from the classpath images.
                imgDataLoader = new ClasspathImageDataLoader(
                                                          familyId,
                                                          colorScheme,
                                                          "/graphics/bin/",
                                                          "/graphics/",
                                                          "/graphics/COM/" );
            }
            else
            {
                String path = _printer + ".graphics";
                // In this mode the image bytes come from the printer's "graphics" element instead
                // of the classpath.
                Element graphics = _conduit.getData( path );
                GraniteImageDataLoader loader = new GraniteImageDataLoader( this, graphics );
                imgDataLoader = loader;
            }

            final ImageDataLoader fImgDataLoader = imgDataLoader;

            // Pass our ImageDataLoader into the GraphicsInput ctor.
            _gi = new GraphicsInput( fImgDataLoader );

            // Create the instance of the PaintImg class.
            _paintImg = new PaintImg( this, fImgDataLoader, "FFFFFF" );

            // The observer is registered before the current ids are read, so an update arriving
            // between the two steps is still delivered. The direct event call then shows the
            // current state.
            _conduit.addObserver( _printer, GRAPHICS, this );
            event(
                     _printer,
                     GRAPHICS,
                     _conduit.getData( _printer + "." + GRAPHIC_IDS ));
        }
        catch( OutputConduitException e )
        {
            // Any conduit failure during setup clears the panel and shows only the localized
            // "Error" label at the top.
            SwingUtilities.invokeLater(
            new Runnable()
            {
                public void
                run()
                {
                    removeAll();
                    add( new JLabel( VisualProxy._labels.getString( "Error" ) ), "North" );
                    revalidate();
                    repaint();
                }
            }
        );
        }
    }

    public
    void
    paint(Graphics graphics)
    {
        // The superclass paints first, then the buffer is drawn over it at (0,0). Before the first
        // event, _image is null and nothing extra is drawn.
        super.paint( graphics );
        if( _image != null )
            graphics.drawImage( _image, 0, 0, this );
    }

    public
    void
    shutDown()
    {
        super.shutDown();

        // Removes the observer that initialize registered, so no further events reach this panel.
        _conduit.removeObserver( _printer, GRAPHICS, this, new RemoveObserverAdapter() );
    }

    /**
     * Serves images from the element tree. The constructor passes the FamilyId child's string to
     * ImageDataLoader and keeps the ImageIds child. Each lookup reads a named child whose object
     * value must be a byte array. Any failure prints the stack trace and returns null instead of
     * throwing.
     */
    static class GraniteImageDataLoader extends ImageDataLoader
    {
        private final ShowPrtPrinterGraphic _graphic;

        public Image
        getCommonImage(String resource)
        {
            try
            {
                Element element = _imageIds.getChild( resource );
                byte[] bits = (byte[])element.objectValue();
                // The bytes are handed to the default Toolkit to decode in an image format it
                // supports.
                return( Toolkit.getDefaultToolkit().createImage( bits ) );
            }
            catch( Exception exception )
            {
                exception.printStackTrace();
                return( null );
            }
        }

        public InputStream
        getData()
        {
            try
            {
                // The binary data lives under the fixed child name "BINARY_DATA" and is returned
                // as a new stream over the stored array.
                Element data = _imageIds.getChild( "BINARY_DATA" );
                byte[] byteArray = (byte[])data.objectValue();
                InputStream inputStream = new ByteArrayInputStream( byteArray );
                return( inputStream );
            }
            catch( Exception exception )
            {
                exception.printStackTrace();
                return( null );
            }
        }

        public Image
        getImage(final int size, String resource)
        {
            try
            {
                // A positive size selects a sized variant: size 32 with resource "tray.gif" looks
                // up "size32/tray.gif". Zero or negative sizes use the resource name unchanged.
                if( size > 0 )
                {
                    StringBuffer tmpBuff = new StringBuffer();
                    tmpBuff.append( SIZE );
                    tmpBuff.append( size );
                    tmpBuff.append( "/" );
                    tmpBuff.append( resource );

                    resource = tmpBuff.toString();
                }

                Element element = _imageIds.getChild( resource );
                byte[] bits = (byte[])element.objectValue();
                return( Toolkit.getDefaultToolkit().createImage( bits ) );
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
                return( null );
            }
        }

        protected
        GraniteImageDataLoader(ShowPrtPrinterGraphic graphic, Element imageIds)
        throws ObjectStoreException
        {
            // The super call must come first, so the FamilyId child is read before the ImageIds
            // child is stored.
            super( imageIds.getChild( FAMILY_ID_ELEMENT ).stringValue() );
            _graphic = graphic;
            _imageIds = imageIds.getChild( IMAGE_IDS_ELEMENT );
        }

        Element _imageIds;
    }

    String _printer;
    boolean _localFiles;
    PaintImg _paintImg;
    GraphicsInput _gi;
    /**
     * Created with the panel itself, so each panel has its own placement helper.
     */
    GetBitmapPlacement _getBmPlace = new GetBitmapPlacement();
    Image _image = null;

    static final String FAMILY_ID_ELEMENT = "FamilyId";
    static final String IMAGE_IDS_ELEMENT = "ImageIds";
    static final String SIZE = "size";

    static final String TARGET = "Target";
    static final String LOCAL_FILES = "LocalFiles";
    static final String GRAPHICS = "deviceGraphics";
    static final String GRAPHIC_IDS = "graphicIds";
}
