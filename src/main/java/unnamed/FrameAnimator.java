/*
 * Plays a looping animation on a ListItem. Frames are loaded from resources named by a prefix and
 * a counter, and each frame array is cached per prefix in a static Hashtable. The constructor
 * starts a thread that puts each frame on the item's overlay icon every 400 ms. stop ends the
 * loop, clears the overlay and drops both references.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads image sequences from resources and shows them as an animation on a
 * list item.
 */

public final class FrameAnimator implements Runnable {
    // Maps loaded resource names to Image[] instances
    private static final Hashtable frameCache = new Hashtable();

    // Animator parameters
    private ListItem owner;

    private Image[] frames;

    // If the animation was stopped
    private boolean stopped;

    public FrameAnimator( final ListItem listItem, final String resPrefix ) {
        this.owner = listItem;
        this.frames = loadFrames( resPrefix );
        this.stopped = false;
        new Thread( this ).start();
    }

    public final void stop() {
        stopped = true;
        owner.setOverlayIcon( null );
        owner = null;
        frames = null;
    }

    public static final void clearCache() {
        frameCache.clear();
    }

    private static final Image[] loadFrames( final String prefix ) {
        Image[] source = ( Image[] )frameCache.get( prefix );
        if ( source == null ) {
            final Vector buffer = new Vector();
            int id = 1;
            while ( true ) {
                try {
                    // Frames are read as prefix1.png, prefix2.png and so on until the first load
                    // fails, so numbering must run unbroken from 1. With no first frame an empty
                    // array is cached and run returns at once.
                    Image frame = Image.createImage( prefix + Integer.toString( id++ ) + ".png" );
                    buffer.addElement( frame );
                } catch ( final IOException e ) {
                    source = new Image[ buffer.size() ];
                    buffer.copyInto( source );
                    FrameAnimator.frameCache.put( prefix, source );
                    break;
                }
            }
        }
        return source;
    }

    public final void run() {
        // Pick up all required fields that can be changed by another thread
        final Image[] sourceBuffer = frames;
        final int period = 400;
        final ListItem target = owner;
        if ( sourceBuffer == null || sourceBuffer.length == 0 ) {
            return;
        }
        final int limit = sourceBuffer.length;
        for( int i = 0; !stopped; ) {
            target.setOverlayIcon( sourceBuffer[ i++ ] );
            // With 3 frames the index runs 0, 1, 2, 0, and so on.
            if ( i >= limit ) {
                i = 0;
            }
            try {
                Thread.sleep( period );
            } catch ( final InterruptedException ignored ) {

            }
        }
    }
}
