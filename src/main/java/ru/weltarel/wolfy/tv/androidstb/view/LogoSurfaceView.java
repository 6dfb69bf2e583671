/*
 * SurfaceView that registers itself for its own surface lifecycle callbacks and enables onDraw.
 * When the surface is created, it decodes the logo mipmap and computes a size matching the view
 * height with the logo's aspect ratio. It then fills a view-sized bitmap with half-transparent
 * green and stores it in logoBitmap.
 */
package ru.weltarel.wolfy.tv.androidstb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ru.weltarel.wolfy.tv.androidstb.R;

public class LogoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
     Paint paint = new Paint();

    private Bitmap logoBitmap;
    private boolean logoVisible = true;

    public LogoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SurfaceView skips onDraw by default; clearing the will-not-draw flag lets onDraw run.
        setWillNotDraw(false);
        getHolder().addCallback(this);

    }

    public LogoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false); // Чтобы onDraw вызывался
        getHolder().addCallback(this); // Регистрируем обработчик callback
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Загружаем исходное изображение
        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);

        // Коэффициент масштабирования
        float scale = (float) originalBitmap.getHeight() / getHeight();

        // Новая ширина и высота масштабированного изображения
        int newWidth = Math.round(originalBitmap.getWidth() / scale);
        // newHeight works out to the view height. For example, a 512×256 logo in a 1080-high view
        // gives scale 0.474, width 540 and height 1080. A view height of 0 makes scale infinite,
        // and createBitmap then throws, so the view needs a size before the surface is created.
        int newHeight = Math.round(originalBitmap.getHeight() / scale);
        // The bitmap covers the whole view rather than the scaled logo. Alpha 128 out of 255 makes
        // the green about half opaque.
        logoBitmap =Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        logoBitmap.eraseColor(Color.argb(128, 0, 255, 0));

    }

    // SurfaceHolder.Callback methods
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }



    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
