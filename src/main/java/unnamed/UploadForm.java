package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;
import com.nokia.mid.appl.sa.upload.fgclient.TextResources;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * The main screen for the upload client. This form shows a header with the
 * account details, the action items and, while an upload runs, a progress
 * label and bar.
 */

public final class UploadForm extends CustomList {
    // Menu icon paths
    private static final String[] iconPaths = { "/upload.png", "/view.png",
            "/pending.png" };

    // Pairs of text ID and command ID for the action items
    private static final short[] commandCodes = { 106, 22, 109, 23, 70, 24 };

    // Progress bar fields
    private ImageItem progressItem;

    private Image progressImage;

    private int progressItemIndex;

    private StringItem progressLabel;

    private int progressLabelIndex;

    private ThumbnailTicker progressBar;

    /**
     * Builds the form with the account header image at index 0, then the three action items at
     * indices 1 to 3 in commandCodes order, then the screen commands. setCount relies on this
     * layout.
     */
    public UploadForm( final ServerConfig info ) {
        super( ( short )61, false, null, false );
        final ImageItem preview = createPreview( info );
        append( preview );
        preview.getMinimumHeight();
        // Steps two entries per item, so i = 0, 2, 4 picks icons 0, 1, 2 through i / 2. The text
        // ID is commandCodes[i] and the command ID is commandCodes[i + 1].
        for( int i = 0; i < commandCodes.length; i += 2 ) {
            // Add the action item with icon
            final ListItem action = new ListItem( this, true, 1 );
            action.setIcon( ImageScaler.loadScaledResource( iconPaths[ i / 2 ],
                    action.getIconWidth(), action.getIconHeight(), true ) );
            action.setLines( new String[] { TextResources.getString( commandCodes[ i ] ) } );
            action.addCommand( new IdCommand( commandCodes[ i + 1 ],
                    ( short )18, Command.ITEM, 1 ) );
            action.setItemCommandListener( this );
            this.addItem( action );
        }
        // Hide the progress indicator
        this.setProgress( -1 );
        // Add the default commands for the screen
        this.addCommand( new IdCommand( ( short )3, ( short )6,
                Command.EXIT, 1 ) );
        this.addCommand( new IdCommand( ( short )26, ( short )9,
                Command.SCREEN, 1 ) );
        this.addCommand( new IdCommand( ( short )25, ( short )19,
                Command.SCREEN, 2 ) );
        this.addCommand( new IdCommand( ( short )47, ( short )78,
                Command.SCREEN, 3 ) );
    }

    public final void setCount( final int pending ) {
        // Index 3 is the third action item (text 70), because the header sits at index 0.
        final ListItem action = ( ListItem )this.get( 3 );
        if ( pending <= 0 ) { // Make sure to handle negative values correctly
            action.setLines( new String[] { TextResources
                    .getString( 70 ) } );
        } else {
            action.setLines( new String[] { TextResources
                    .getStringWithArgs( 71, new String[] { Integer
                            .toString( pending ) } ) } );
        }
    }

    public final void refresh( final ServerConfig info, final int pending ) {
        // Replaces the header image in place at index 0 so the account lines are drawn again.
        this.set( 0, createPreview( info ) );
        this.setCount( pending );
    }

    /**
     * -1 removes the label and the bar. Any other value creates them on first use and updates the
     * label. Values other than -1 outside 0 to 100 still append both items before setBusy throws
     * IllegalArgumentException.
     */
    public final void setProgress( final int value ) {
        if ( value == -1 ) {
            if ( this.progressBar != null ) {
                this.progressBar.stop( false );
                this.progressBar = null;
            }
            if ( this.progressItem != null ) {
                // The bar was appended after the label, so deleting it first keeps
                // progressLabelIndex pointing at the label.
                this.delete( this.progressItemIndex );
            }
            if ( this.progressLabel != null ) {
                this.delete( this.progressLabelIndex );
            }
            // Reset the form fields
            this.progressItemIndex = -1;
            this.progressItem = null;
            this.progressLabelIndex = -1;
            this.progressLabel = null;
        } else {
            // Make sure the labels exist
            if ( this.progressLabel == null ) {
                this.progressLabel = new StringItem( null, "" );
                this.progressLabel.setLayout( Item.LAYOUT_CENTER );
                this.progressLabel.setFont( plainFont );
                this.progressLabelIndex = this.append( this.progressLabel );
            }
            if ( this.progressItem == null ) {
                this.progressItem = new ImageItem( null, null,
                        Item.LAYOUT_EXPAND, null );
                // The bar image is the form width by 5 pixels.
                this.progressImage = Image.createImage( this.getWidth(), 5 );
                this.progressItemIndex = this.append( this.progressItem );
            }
            this.setBusy( value );
        }
    }

    private final void setBusy( int percent ) {
        if ( percent >= 0 && percent <= 100 ) {
            String label = TextResources.getString( 107 );
            // Every "%U" becomes the decimal percentage, for example 40 gives "40".
            label = Strings.replace( label, "%U", String.valueOf( percent ) );
            this.progressLabel.setText( label );
            // The ticker is created once per visible bar. setProgress(-1) stops it and drops it.
            if ( this.progressBar == null ) {
                this.progressBar = ThumbnailTicker.getInstance(
                        this.progressItem, this.progressImage, 0, 0 );
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Draws the header ListItem into an image of its minimum size and wraps it in an ImageItem.
     * Masking with 0xffffff clears the alpha byte of the fill colour, so the background pixels are
     * fully transparent.
     */
    private final ImageItem createPreview( final ServerConfig info ) {
        final ListItem header = new ListItem( this, true, 2 );
        header.setLines( new String[] {
                ConfigurationManager.getInstance().getConfiguration()
                        .getTitle(), info.getLogin(), null } );
        header.setIcon( ProviderInfo.createIcon( header.getIconWidth(),
                header.getIconHeight() ) );
        final ImageItem rect = new ImageItem( null, null, Item.LAYOUT_LEFT,
                null );
        final int width, height;
        width = header.getMinContentWidth();
        height = header.getMinContentHeight();
        final Image image = DirectUtils.createImage( width, height, DisplayHolder
                .getColor( 2 ) & 0xffffff );
        final Graphics g = image.getGraphics();
        header.paint( g, width, height );
        header.drawLines( g );
        rect.setImage( image );
        return rect;
    }
}
