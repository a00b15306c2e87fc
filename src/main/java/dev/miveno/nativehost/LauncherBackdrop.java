/*
 * Paints a purely decorative launcher background: a dark diagonal gradient, six faint slanted
 * streaks, ten oval outlines around a point right of center, and a two-colored 4-pixel strip along
 * the top edge. It is hidden from accessibility services.
 */
package dev.miveno.nativehost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class LauncherBackdrop extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    LauncherBackdrop(Context context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The gradient runs corner to corner. The shader is cleared afterwards so the later shapes
        // use plain colors.
        paint.setShader(new LinearGradient(0, 0, width, height, 0xFF101B2B,
                0xFF050A12, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        paint.setColor(0x123D8DCD);
        // Streak tops start at 55% of the width and step 5.5%, so the last starts at 82.5%. Each
        // top is 5% wide and each bottom 5% wide, shifted 20% right.
        for (int index = 0; index < 6; index++) {
            Path streak = new Path();
            float x = width * (0.55F + index * 0.055F);
            streak.moveTo(x, 0);
            streak.lineTo(x + width * 0.20F, height);
            streak.lineTo(x + width * 0.25F, height);
            streak.lineTo(x + width * 0.05F, 0);
            streak.close();
            canvas.drawPath(streak, paint);
        }

        paint.setColor(0x284B91C8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // Ring i spans 14%+3.5%i of the width left and 17%+3.5%i right of (76%, 48%), and
        // 12%+6.5%i above and 13%+6.5%i below.
        for (int index = 0; index < 10; index++) {
            float cx = width * 0.76F;
            float cy = height * 0.48F;
            canvas.drawOval(new RectF(cx - width * (0.14F + index * 0.035F),
                            cy - height * (0.12F + index * 0.065F),
                            cx + width * (0.17F + index * 0.035F),
                            cy + height * (0.13F + index * 0.065F)), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF398AD1);
        // The strip changes color at 68% of the width.
        canvas.drawRect(0, 0, width * 0.68F, 4, paint);
        paint.setColor(0xFFC14850);
        canvas.drawRect(width * 0.68F, 0, width, 4, paint);
    }
}
