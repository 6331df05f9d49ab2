/*
 * An abstract base for views that show upload progress on list items. updateView maps an entry's
 * state to an overlay icon or to a progress animation. A single ProgressAnimation is held at a
 * time, and currentView records the item it belongs to. States 0 and 9 stop the animation only
 * when they concern that item. Stopping the view also stops the animation.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.ImageScaler;

import javax.microedition.lcdui.Image;

public abstract class UploadItemView extends BaseItem implements ProgressListener {
    private ProgressAnimation progressAnimation;
    /**
     * This field is not cleared by stopAnimation, so it keeps naming the last animated item.
     */
    private ListItem currentView;

    public UploadItemView(short title, short[] options) {
        super(title, false, options, false);
    }

    public final void stop() {
        super.stop();
        stopAnimation();   
    }
    protected final void updateView(UploadEntry entry, ListItem item) {
        switch (entry.getState()) {
            case 0:
                if (item == currentView){
                    stopAnimation();
                }
                item.setOverlayIcon(null);
                break;
            case 5:
                setImage("/queued.png", item);
                break;
            case 9:
                if (item == currentView) {
                    stopAnimation();
                }
				setImage("/interrupted.png", item);
                break;
            case 10:
                // stopAnimation sets the field to null, so the check below always passes and the
                // animation restarts on this item.
                stopAnimation();

                if (progressAnimation == null) {
                    currentView = item;

                    progressAnimation = new ProgressAnimation(this.currentView,
                            "/progress/");
                }
                break;
        }
    }

	private static void setImage(String imgRes, ListItem item) {
		// The resource is scaled to the item's icon size before it is set as the overlay.
		Image img = ImageScaler.scaleResourceImage(imgRes, item.getIconWidth(), item.getIconHeight(), true);
		item.setOverlayIcon(img);
	}
	
    protected final void stopAnimation() {
        if (progressAnimation != null) {
            progressAnimation.stop();
            progressAnimation = null;
        }
    }
}
