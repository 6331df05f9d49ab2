/*
 * Shows upload state on file-list items as overlay icons and keeps a single progress animation,
 * shared across calls through the animator and animated-item fields. onStateChanged maps state 0
 * to no overlay, 5 and 9 to scaled images, and 10 to a frame animation; other codes change
 * nothing. onUpdate stops any running animation after the parent update.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;

public abstract class ImageStateHandler extends FileListScreen implements EventCallback {

    private FrameAnimator animator;
    private ListItem animatedItem;

    public ImageStateHandler(short id, short[] options) {
        super(id, false, options, false);
    }

    public final void onUpdate() {
        super.onUpdate();
        this.cancelAnimation();
    }

    protected final void onStateChanged(UploadEntry entry, ListItem item) {
        switch(entry.getState()) {
            case 0:
                if(item == this.animatedItem) {
                    this.cancelAnimation();
                }

                item.setOverlayIcon(null);
                break;
            case 5:
                loadResource("/queued.png", item);
                break;
            case 9:
                if(item == this.animatedItem) {
                    this.cancelAnimation();
                }

                loadResource("/interrupted.png", item);
                break;
            // cancelAnimation leaves animator null, so a new animator is always built for this
            // item.
            case 10:
                this.cancelAnimation();
                this.animatedItem = item;
                if(this.animator == null) {
                    this.animator = new FrameAnimator(this.animatedItem, "/progress/");
                }
        }

    }

    private static void loadResource(String path, ListItem item) {
        item.setOverlayIcon(ImageScaler.loadScaledResource(path, item.getIconWidth(), item.getIconHeight(), true));
    }

    protected final void cancelAnimation() {
        if(this.animator != null) {
            this.animator.stop();
            this.animator = null;
        }

    }
}
