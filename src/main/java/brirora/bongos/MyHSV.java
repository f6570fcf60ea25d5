/*
 * Horizontal scroll view that never handles touches. All three constructors turn off both fading
 * edges, and the two touch overrides return false, so a drag never scrolls it and events are
 * neither intercepted nor consumed.
 */
package brirora.bongos;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

//Horizontal Scrollview que no se mueve
public class MyHSV extends HorizontalScrollView {

    public MyHSV(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        disableFadingEdges(context);
    }

    void disableFadingEdges(Context context){
        this.setHorizontalFadingEdgeEnabled(false);
        this.setVerticalFadingEdgeEnabled(false);
    }

    public MyHSV(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableFadingEdges(context);
    }

    public MyHSV(Context context) {
        super(context);
        disableFadingEdges(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets child views get every touch.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch unconsumed, so it goes back up to the parent.
        return false;
    }
}
