package com.elberia.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The header's button: three bars that open the drawer, or a back arrow over a pushed page. */
public class HamburgerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean back;

    public HamburgerView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Ui.dpf(2));
    }

    public void setColor(int color) { paint.setColor(color); invalidate(); }

    public void setBack(boolean back) { this.back = back; invalidate(); }

    @Override protected void onDraw(Canvas c) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, h = Ui.dpf(9);
        if (back) {
            c.drawLine(cx - h, cy, cx + h, cy, paint);
            c.drawLine(cx - h, cy, cx - h / 2, cy - h * 0.7f, paint);
            c.drawLine(cx - h, cy, cx - h / 2, cy + h * 0.7f, paint);
        } else {
            for (int i = -1; i <= 1; i++) c.drawLine(cx - h, cy + i * Ui.dpf(6), cx + h, cy + i * Ui.dpf(6), paint);
        }
    }
}
