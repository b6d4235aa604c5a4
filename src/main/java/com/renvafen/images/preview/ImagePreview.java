/*
 * A single shared holder for the one PreviewImageLoader; every preview page asks it for the
 * loader, so a loader must be set before a preview opens or page creation throws.
 */
package com.renvafen.images.preview;

/**
 * Holds the loader the preview screens use.
 */
public final class ImagePreview {

    private static final ImagePreview INSTANCE = new ImagePreview();

    private PreviewImageLoader imageLoader;

    private ImagePreview() {
    }

    public static ImagePreview getInstance() {
        return INSTANCE;
    }

    public void setImageLoader(PreviewImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public PreviewImageLoader getImageLoader() {
        return imageLoader;
    }
}
