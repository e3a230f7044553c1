/*
 * Builds the floating image that follows the finger while a list row is dragged, by copying the
 * row's drawing cache into a bitmap and showing it in an ImageView that is reused across drags.
 * The bitmap field is shared by the two calls: onCreateFloatView fills it, and removeFloatView
 * recycles it and clears it.
 */
package dorsalia.kim.rotationcontrol_pro.DSLV;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

public class ListItemFloatViewManager implements DragSortListView.FloatViewManager {

    private Bitmap bitmap;
    private ListView listView;
    private ImageView floatView;
    
    private int backgroundColor = Color.BLACK;

    public ListItemFloatViewManager(ListView listView) {
        this.listView = listView;
    }

    @Override
    public View onCreateFloatView(int position) {
        // Converts the adapter position to a child index among visible views, e.g. position 5 with
        // 1 header and first visible position 3 gives child 3; rows that are off screen give null.
        View v = listView.getChildAt(position + listView.getHeaderViewsCount() - 
        		listView.getFirstVisiblePosition());
        
        if (v == null) {
            return null;
        }

        // Unpressed first so the snapshot does not capture the pressed highlight.
        v.setPressed(false);

        // Copy the drawing cache, since it is released once disabled
        v.setDrawingCacheEnabled(true);
        
        bitmap = Bitmap.createBitmap(v.getDrawingCache());
        
        v.setDrawingCacheEnabled(false);

        if (floatView == null) {
            floatView = new ImageView(listView.getContext());
        }
        
        floatView.setBackgroundColor(backgroundColor);
        floatView.setPadding(0, 0, 0, 0);
        floatView.setImageBitmap(bitmap);
        // Sized to the captured row so the float view matches it exactly.
        floatView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

        return floatView;
    }

    @Override
    public void onDragFloatView(View floatView, Point position, Point touch) {
        // do nothing
    }

    @Override
    public void removeFloatView(View floatView) {
        ImageView iv = (ImageView) floatView;
        iv.setImageDrawable(null);
        // Needs a bitmap from an earlier onCreateFloatView call, since the field is null after the
        // previous removal.
        bitmap.recycle();
        bitmap = null;
    }

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
    
}
