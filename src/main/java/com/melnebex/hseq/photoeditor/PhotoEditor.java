package com.melnebex.hseq.photoeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import no.melnebex.hseq.dns.R;

/**
 * Lets the user draw on the image whose path is passed in the "filepath" extra.
 *
 * On save, this activity stores the edited version next to the original, named with an "_edit" suffix.
 * If an edited version already exists, it is loaded instead of the original.
 * The user can NOT select if he want to save original or edited ver, its always the edited one that is saved.
 */
public class PhotoEditor extends Activity implements View.OnTouchListener, ColorPickerDialog.OnColorPickedListener, StrokePickerDialog.OnStrokePickedListener {

    private ImageView imageView;
    Bitmap bmp, alteredBitmap;
    Canvas canvas;
    Paint paint;
    Matrix matrix;
    private LinearLayout mainLayout, buttonsLayout;
    private Button strokeButton, colorButton, clearButton, saveButton;
    private int screenWidth,screenHeight,currentStrokeWidth = 5;
    private String filePath, editedFilePath;

    private double horizontalFix = 1f;
    private double verticalFix = 1f;
    private double fix = 1f;
    private int horizontalOffset = 0;
    private int verticalOffset = 0;
    float downx = 0, downy = 0, upx = 0, upy = 0;

    BitmapFactory.Options bmpFactoryOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoeditor);

        // Back button
        Button buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Setup filePath
        Bundle extras = getIntent().getExtras();
        filePath = extras.getString("filepath");
        // "_edit" goes before the last extension, whatever its spelling ("a.jpg" gives "a_edit.jpg").
        editedFilePath = filePath.replaceFirst("(\\.\\w+)?$", "_edit$1");

        // Setup layout
        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);

        buttonsLayout = (LinearLayout)findViewById(R.id.fingerpaint_commands);
        strokeButton = (Button)findViewById(R.id.fingerpaint_stroke);
        colorButton = (Button)findViewById(R.id.fingerpaint_color);
        clearButton = (Button)findViewById(R.id.fingerpaint_clear);
        saveButton = (Button)findViewById(R.id.fingerpaint_save);

        // Setup button actions
        strokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new StrokePickerDialog(view.getContext(), PhotoEditor.this, currentStrokeWidth).show();
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ColorPickerDialog(view.getContext(), PhotoEditor.this).show();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(canvas != null) {
                    // Reloads the unedited source and paints it over every stroke. It uses
                    // filePath, not editedFilePath, so clearing also drops edits saved in an
                    // earlier session.
                    bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
                    canvas.drawBitmap(bmp, new Matrix(), paint);
                    imageView.invalidate();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(alteredBitmap != null)
                {
                    try {
                        File newFile = new File(editedFilePath);
                        OutputStream fOut = new FileOutputStream(newFile);
                        // Quality 90 of 100. The result always goes to editedFilePath, never to
                        // the original, and finish() runs only when no exception was thrown.
                        alteredBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

                        fOut.flush();
                        fOut.close();

                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(view.getContext(), "Error while saving", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Set photo on view
        imageView = (ImageView) findViewById(R.id.imageView);

        loadImage();
    }

    private void loadImage()
    {
        try {
            bmpFactoryOptions = new BitmapFactory.Options();
            // The bounds-only pass fills in outWidth and outHeight and returns null. The second
            // pass below does the real decode with the same options object.
            bmpFactoryOptions.inJustDecodeBounds = true;
            bmp = BitmapFactory.decodeFile(editedFilePath, bmpFactoryOptions);

            bmpFactoryOptions.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(editedFilePath, bmpFactoryOptions);

            // A null bitmap here means there is no readable "_edit" file yet, so the original is
            // loaded instead.
            if (bmp == null) {
                bmpFactoryOptions.inJustDecodeBounds = true;
                bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);

                bmpFactoryOptions.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
            }

            // The decoded bitmap may be immutable, so strokes go onto this blank copy of the same
            // size and config, which the canvas and the ImageView share.
            alteredBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
            canvas = new Canvas(alteredBitmap);

            paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth(currentStrokeWidth);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            matrix = new Matrix();
            // Copies the photo onto the drawable copy. Strokes drawn later with the same paint
            // land on top of it.
            canvas.drawBitmap(bmp, matrix, paint);

            imageView.setImageBitmap(alteredBitmap);
            imageView.setOnTouchListener(this);

            Display display = getWindowManager().getDefaultDisplay();

            Point size = new Point();
            try
            {
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            }
            catch (java.lang.NoSuchMethodError err)
            { // Older device
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }

            // The factors only grow above 1 when the bitmap is larger than the screen in that
            // direction. For example, a 3000 px wide bitmap on a 1080 px screen gives 3000/1080 ≈
            // 2.78.
            if(bmp.getWidth() > screenWidth)
                horizontalFix = (double)bmp.getWidth()/(double)screenWidth;

            if(bmp.getHeight() > screenHeight)
                verticalFix = (double)bmp.getHeight()/(double)screenHeight;

            // The larger factor is used for both axes, so touch points are scaled uniformly from
            // view pixels into bitmap pixels; onWindowFocusChanged replaces it with the view's ratio.
            if (horizontalFix > verticalFix)
                fix = horizontalFix;
            else
                fix = verticalFix;


            Log.i("Screen size", screenWidth+" x "+ screenHeight);
            Log.i("Fix", horizontalFix + " - " + verticalFix);

        } catch (Exception e) {
            e.printStackTrace();
            // No readable photo (e.g. a missing file): there is nothing to draw on.
            Toast.makeText(this, "Error while loading", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Here the ImageView has its size, so the offsets of the drawn image inside it can be computed

        super.onWindowFocusChanged(hasFocus);

        // This runs on every focus change, gained or lost, and the branches only ever assign
        // offsets, so values from an earlier pass persist.
        int bitmapWidth = bmp.getWidth();
        int bitmapHeight = bmp.getHeight();

        int imageViewWidth = imageView.getWidth();
        int imageViewHeight = imageView.getHeight();

        float ratioW = (float) bitmapWidth / imageViewWidth;
        float ratioH = (float) bitmapHeight / imageViewHeight;


        // Image is scaled down to fit the width of the ImageView
        if (ratioW > 1 && ratioW > ratioH) {
            int actualWidth = imageViewWidth;
            // Integer division. For example, a 2000x1000 bitmap in a 1000 px wide view gives an
            // actual height of 500.
            int actualHeight = (bitmapHeight * actualWidth / bitmapWidth);

            verticalOffset = (imageView.getHeight() - actualHeight)/2;
        }
        // Image is scaled down to fit the height of the ImageView
        else if (ratioH > 1 && ratioH > ratioW) {
            int actualHeight = imageViewHeight;
            int actualWidth = (bitmapWidth * actualHeight / bitmapHeight);
            horizontalOffset = (imageView.getWidth() - actualWidth)/2;
        }
        else if(ratioW <= 1 && ratioH <= 1) // Image is smaller than the ImageView
        {
            verticalOffset = (imageView.getHeight() - bitmapHeight)/2;
            horizontalOffset = (imageView.getWidth() - bitmapWidth)/2;
        }
        // The view shows the bitmap shrunk by the larger ratio (never enlarged), so touch points
        // are scaled by it from view pixels into bitmap pixels.
        fix = Math.max(1, Math.max(ratioW, ratioH));

        Log.i("MainLayout", mainLayout.getWidth()+" x "+mainLayout.getHeight());
        Log.i("ImageView", imageView.getWidth()+" x "+imageView.getHeight());
        Log.i("ButtonsLayout", buttonsLayout.getWidth()+" x "+buttonsLayout.getHeight());
        Log.i("OFFSETS", horizontalOffset+" - "+verticalOffset);
        Log.i("bmp", bmp.getWidth()+" x "+bmp.getHeight());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The offset is in view pixels, so it is subtracted before scaling into bitmap
                // pixels.
                downx = (int)((event.getX()-horizontalOffset)*fix);
                downy = (int)((event.getY()-verticalOffset)*fix);
                break;
            case MotionEvent.ACTION_MOVE:
                upx = (int)((event.getX()-horizontalOffset)*fix);
                upy = (int)((event.getY()-verticalOffset)*fix);
                // Draws a segment from the previous point to this one, then moves the start
                // forward so the moves form a continuous stroke.
                canvas.drawLine(downx, downy, upx, upy, paint);
                imageView.invalidate();
                downx = upx;
                downy = upy;
                break;
            case MotionEvent.ACTION_UP:
                upx = (int)((event.getX()-horizontalOffset)*fix);
                upy = (int)((event.getY()-verticalOffset)*fix);
                canvas.drawLine(downx, downy, upx, upy, paint);
                imageView.invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }

    /* --------------- Color Picker Dialog --------------- */
    @Override
    public void OnColorChoosed(int colorCode) {
        paint.setColor(colorCode);
    }

    /* --------------- Stroke Picker Dialog --------------- */
    @Override
    public void OnStrokeChoosed(int strokeWitdh) {
        currentStrokeWidth = strokeWitdh;
        // currentStrokeWidth is kept so the stroke dialog can open at the current value.
        paint.setStrokeWidth(strokeWitdh);
    }

    /**
     * Takes a region from (0,0) of width by height pixels, which must fit inside src;
     * filtering is on.
     */
    private Bitmap rotateImage(Bitmap src, int degree, int width, int height)
    {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
    }

    /**
     * Only EXIF values 6, 8 and 3 are mapped. Any other value, and any read failure, returns 0.
     */
    public static int getOrientation(String filePath) {

        int orientation = 0; // Default

        try {
            File jpegFile = new File(filePath);
            ExifInterface exif = new ExifInterface(jpegFile.getAbsolutePath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (exifOrientation) {
                case 6:
                    orientation = 90;
                    break;
                case 8:
                    orientation = 270;
                    break;
                case 3:
                    orientation = 180;
                    break;
            }

            Log.v("", "Exif orientation: " + exifOrientation);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return orientation;
    }
}
