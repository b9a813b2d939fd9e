// Stand-in for the outside pager photo view: not rebuilt here; a plain ImageView (no zoom).
package image.view.pager.widget;

import android.content.Context;
import android.widget.ImageView;

public class PagerImageView extends ImageView {
	public PagerImageView(Context context) {
		super(context);
	}
}
