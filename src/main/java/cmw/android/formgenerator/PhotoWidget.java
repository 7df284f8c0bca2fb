package cmw.android.formgenerator;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The photo field of a task form: the image view that PhotoCapture fills with the photo just taken
 * and the view group that it adds the image view to.
 */
public class PhotoWidget {
    private ImageView imageView;
    private ViewGroup container;

    public PhotoWidget(ImageView imageView, ViewGroup container) {
        this.imageView = imageView;
        this.container = container;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ViewGroup getContainer() {
        return container;
    }
}
