/*
 * Draws a small red circle in the view's top-left corner, sized once from the screen width.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class RedDot extends View {

    ShapeDrawable drawable;

    public RedDot(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        int x = 0;
        int y = 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The diameter is a fiftieth of the display width in pixels, using integer division: a
        // width of 1080 gives 21.
        int w = size.x /50;
        drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(Color.RED);
        drawable.setBounds(x,y, x + w , y + w);
    }

    /**
     * The bounds are fixed at construction, so the dot keeps its size and stays at the view's
     * origin whatever size the view has.
     */
    @Override
    protected void onDraw(Canvas canvas){
        drawable.draw(canvas);
    }
}
