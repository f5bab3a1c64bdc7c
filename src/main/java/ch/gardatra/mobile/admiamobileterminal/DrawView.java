/*
 * Lets the user draw white strokes with a finger onto an off-screen RGB_565 bitmap that matches
 * the view's size, and copies it to the screen in onDraw. While drawing, it tracks the bounding
 * box of all touched points and a count of points lying left or right of the first one; both are
 * read through the getters. clearBitmap fills the bitmap with black and resets the tracking.
 * saveBitmap and loadBitmap write and read a fixed signature.png on external storage. The bitmap
 * exists only after onSizeChanged, so touches and clears before layout have no effect.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawView extends View {

    private Paint mobjPaint = new Paint();
    private boolean mblnDrawing = false;
    /**
     * Previous touch position, used as the start of the next line segment.
     */
    private Point mobjLast = new Point();
    private Bitmap mobjBitmap = null;
    private Canvas mobjCanvas = null;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        mobjPaint.setAntiAlias(true);
        mobjPaint.setStrokeWidth(5);
        mobjPaint.setARGB(255, 255, 255, 255);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Each size change creates a new blank bitmap, so earlier strokes are lost.
        mobjBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mobjCanvas = new Canvas(mobjBitmap);
        if (mobjBitmap != null) {
            mobjCanvas.drawBitmap(mobjBitmap, 0, 0, null);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mobjBitmap != null) {
            canvas.drawBitmap(mobjBitmap, 0, 0, null);
        }
    }

    private boolean mblnFirstTouch = true;
    private float mdblFirstX = 0;
    /**
     * Net count of points right (+1) or left (-1) of the first point's X; points with the same X
     * count zero.
     */
    private int mintDirection;
    private Point mobjTLPoint = new Point();
    private Point mobjBRPoint = new Point();


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_UP resets mblnDrawing, so a new touch draws a single dot. MOVE events then join
        // points with lines.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            drawPoint(event.getX(), event.getY(), event.getPressure());
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mblnDrawing = false;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mblnDrawing = true;
            drawPoint(event.getX(), event.getY(), event.getPressure());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws at the given position and updates the bounding box and direction count. It does
     * nothing until the bitmap exists.
     */
    private void drawPoint(float dblX, float dblY, float dblPenSize) {
        if (mobjBitmap != null) {
            // The first point after creation or a clear sets the reference X and the corners of the
            // box. Each later point adds 1 if it lies to the right and subtracts 1 if to the left.
            // Points at x 10, 20, 30, 5 give 1 + 1 - 1 = 1.
            if (mblnFirstTouch) {
                mblnFirstTouch = false;
                mdblFirstX = dblX;
                mobjTLPoint.X = mobjBRPoint.X = dblX;
                mobjTLPoint.Y = mobjBRPoint.Y = dblY;
            } else {
                if (mdblFirstX < dblX) {
                    mintDirection++;
                } else if (mdblFirstX > dblX) {
                    mintDirection--;
                }
            }

            // Top-left only shrinks and bottom-right only grows, starting from the first point.
            mobjTLPoint.X = Math.min(mobjTLPoint.X, dblX);
            mobjTLPoint.Y = Math.min(mobjTLPoint.Y, dblY);
            mobjBRPoint.X = Math.max(mobjBRPoint.X, dblX);
            mobjBRPoint.Y = Math.max(mobjBRPoint.Y, dblY);
            // clearBitmap leaves the paint black, so white is set again before every stroke.
            mobjPaint.setARGB(255, 255, 255, 255);
            if (mblnDrawing) {
                // Joins the previous point to this one, so fast moves still produce a continuous
                // line.
                mobjCanvas.drawLine(mobjLast.X, mobjLast.Y, dblX, dblY, mobjPaint);
            } else {
                mobjCanvas.drawPoint(dblX, dblY, mobjPaint);
            }
            mobjLast.X = dblX;
            mobjLast.Y = dblY;
            invalidate();
        }
    }

    /**
     * Besides painting the whole bitmap black, it resets the tracking so the next touch becomes
     * the new first point.
     */
    public void clearBitmap() {
        if (mobjCanvas != null) {
            mblnFirstTouch = true;
            mdblFirstX = 0;
            mintDirection = 0;
            mobjTLPoint = new Point();
            mobjBRPoint = new Point();
            mobjLast = new Point();
            mobjPaint.setARGB(255, 0, 0, 0);
            mobjCanvas.drawPaint(mobjPaint);
            invalidate();
        }
    }

    /**
     * Returns the tracked object itself, so later points keep changing it until clearBitmap
     * replaces it.
     */
    public Point getTopLeft() {
        return mobjTLPoint;
    }

    public Point getBottomRight() {
        return mobjBRPoint;
    }

    public int getDirection() {
        return mintDirection;
    }

    public Bitmap getBitmap() {
        return mobjBitmap;
    }

    /**
     * Creates the folder if needed and overwrites signature.png with the current bitmap. Errors
     * are only printed.
     */
    public void saveBitmap() {
        if (mobjBitmap != null) {
            try {
                String strFileName = Environment.getExternalStorageDirectory() + "/unterschrift/signatures";
                File objDirectory = new File(strFileName);

                if (objDirectory.exists() && objDirectory.isDirectory()) {
                    // nothing to do here
                } else {
                    objDirectory.mkdirs();
                }

                File objImageFile = new File(objDirectory.getAbsolutePath() + "/signature.png");
                FileOutputStream objOutputStream = new FileOutputStream(objImageFile);

                // PNG is lossless, the quality value is ignored
                mobjBitmap.compress(Bitmap.CompressFormat.PNG, 100, objOutputStream);
                objOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the saved image at the origin over the current contents. The bounding box and
     * direction are not updated. Nothing happens if the file is missing, and nothing is drawn
     * before the canvas exists.
     */
    public void loadBitmap() {
        String strPathName = Environment.getExternalStorageDirectory() + "/unterschrift/signatures/signature.png";
        Bitmap objTempBitmap = BitmapFactory.decodeFile(strPathName);
        if (objTempBitmap != null) {
            if (mobjCanvas != null) {
                mobjCanvas.drawBitmap(objTempBitmap, 0, 0, null);
            }
            invalidate();
        }
    }
}
