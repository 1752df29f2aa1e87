/*
 * Runs the pixel-drawing screen. The drawing, buffer and panning views are wired to this activity
 * through weak delegate references; their callbacks turn into redraws, tool-icon updates and
 * undo/redo button states. The views are sized on the early global layout passes. Zoom and pan
 * values live in Globals: pinch, magnify and the zoomOut animation update them, then invalidate
 * the affected views. A three-page ViewPager palette tracks one selected swatch through
 * selectedColorView and Globals.currentColorPosition, and swatch taps, the dropper and
 * ColorPickerActivity results all change it and forward the color to drawingAreaSender. Each pause
 * writes custom colors to colors.txt and calls Globals.saveBackupMatrix.
 */
package com.fenrenia.stixel.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.R;
import com.fenrenia.stixel.delegates.ColorDelegate;
import com.fenrenia.stixel.delegates.DrawingAreaDelegate;
import com.fenrenia.stixel.delegates.DrawingBufferDelegate;
import com.fenrenia.stixel.delegates.DropperDelegate;
import com.fenrenia.stixel.delegates.MatrixDelegate;
import com.fenrenia.stixel.delegates.PanningAreaDelegate;
import com.fenrenia.stixel.fragments.ScreenSlidePageFragment;
import com.fenrenia.stixel.views.DrawingAreaSender;
import com.fenrenia.stixel.views.DrawingBuffer;
import com.fenrenia.stixel.views.Grid;
import com.fenrenia.stixel.views.MovingArea;
import com.fenrenia.stixel.views.PanningArea;
import com.fenrenia.stixel.views.PanningAreaBuffer;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DrawingActivity extends AppCompatActivity implements ColorDelegate, DrawingAreaDelegate, MatrixDelegate, DrawingBufferDelegate, PanningAreaDelegate, DropperDelegate {

    /**
     * Request code passed to startActivityForResult for ColorPickerActivity and matched in
     * onActivityResult.
     */
    public static final int COLOR_PICKER_REQUEST_CODE = 1;
    public static final String EXTRA_DRAWING_EDIT_MODE = "com.fenrenia.stixel.da.editmode";
    /**
     * Result codes handed to the caller through setResult. Values 1 to 3 do not collide with
     * RESULT_CANCELED (0) or RESULT_OK (-1).
     */
    public static final int BACK_TO_STICKERS = 3;
    public static final int SAVE_AND_DELETE_FILES = 2;
    public static final int SAVE_FILES = 1;

    ImageButton btnMyStickers;
    ImageButton btnSend;
    ImageButton btnMarker;
    ImageButton btnBucket;
    ImageButton btnDropper;
    ImageButton btnEraser;
    ImageButton btnTrash;
    ImageButton btnUndo;
    ImageButton btnRedo;
    Grid grid;
    DrawingAreaSender drawingAreaSender;
    DrawingBuffer drawingBuffer;
    PanningArea panningArea;
    PanningAreaBuffer panningAreaBuffer;
    MovingArea movingArea;
    LinearLayout toolsParent;
    ViewPager colorPager;
    ScreenSlidePagerAdapter colorPagerAdapter;
    View rootView;
    View selectedColorView;
    /**
     * Swatch that opened the color picker, held until onActivityResult needs it.
     */
    View colorButtonSender;
    /**
     * Counts onGlobalLayout calls. Only the second call (value 1) and the third (value 2) do work;
     * every other call just increments it.
     */
    int layoutPass = 0;
    /**
     * True while the drawing is being dragged after a long press. blinkingArrows keeps
     * rescheduling itself only while this is set.
     */
    boolean isMovingDrawing = false;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * the fade, blink and zoom runnables run on the UI thread.
     */
    Handler animationHandler = new Handler();

    boolean editMode = false;

    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state stops the FragmentManager from restoring old
        // palette fragments, so the pages built by ScreenSlidePagerAdapter are the ones shown.
        super.onCreate(null);
        setContentView(R.layout.drawing_layout);

        rootView = findViewById(R.id.rootDrawingView);
        grid = findViewById(R.id.grid);
        drawingAreaSender = findViewById(R.id.drawingAreaSender);
        drawingBuffer = findViewById(R.id.drawingBuffer);
        panningArea = findViewById(R.id.panningArea);
        panningAreaBuffer = findViewById(R.id.panningAreaBuffer);
        movingArea = findViewById(R.id.movingArea);
        btnMyStickers = findViewById(R.id.btnMyStickers);
        btnSend = findViewById(R.id.btnSend);
        btnMarker = findViewById(R.id.btnMarker);
        btnBucket = findViewById(R.id.btnBucket);
        btnDropper = findViewById(R.id.btnDropper);
        btnEraser = findViewById(R.id.btnEraser);
        btnTrash = findViewById(R.id.btnTrash);
        btnUndo = findViewById(R.id.btnUndo);
        btnRedo = findViewById(R.id.btnRedo);
        toolsParent = findViewById(R.id.toolsParent);

        // Weak references let the views call back into the activity without keeping it alive after
        // it finishes.
        drawingAreaSender.delegate = new WeakReference<DrawingAreaDelegate>(this);
        drawingAreaSender.matrixDelegate = new WeakReference<MatrixDelegate>(this);
        drawingBuffer.matrixDelegate = new WeakReference<MatrixDelegate>(this);
        drawingBuffer.bufferDelegate = new WeakReference<DrawingBufferDelegate>(this);
        drawingBuffer.colorDelegate = new WeakReference<DropperDelegate>(this);
        panningAreaBuffer.delegate = new WeakReference<PanningAreaDelegate>(this);

        colorPager = findViewById(R.id.colorPager);
        // A limit of 3 keeps all three palette pages attached. addColor walks colorPager's
        // children, and findViewWithTag searches the pages, so both rely on every page being
        // present.
        colorPager.setOffscreenPageLimit(3);
        colorPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        colorPager.setAdapter(colorPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(colorPager, true);

        registerListeners();

        // In edit mode, the send button asks whether to save a new sticker or replace the existing
        // one.
        editMode = getIntent().getBooleanExtra(EXTRA_DRAWING_EDIT_MODE, false);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Sizing waits for this pass because rootView and panningArea must already have
                // real widths. Example: a 1080x1920 root at density 2.75 with 32 squares gives
                // remaining = 1920 - 687 = 1233 and a remainder of 1080 % 32 = 24. Since 1056 <
                // 1233, the grid becomes 1056x1056 with squares of 33 px.
                if (layoutPass == 1) {
                    int remaining = rootView.getHeight() - (int) (250 * getResources().getDisplayMetrics().density);
                    int width = rootView.getWidth() % Globals.SQUARES_QUANTITY_HORIZONTALLY;

                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    // The canvas side is the smaller of the root width and the height left after
                    // the 250 dp reserve. Either way it is trimmed to a multiple of the square
                    // count, so every square is a whole number of pixels.
                    if (rootView.getWidth() - width < remaining) {
                        layoutParams.height = rootView.getWidth() - width;
                    } else {
                        layoutParams.height = remaining - (remaining % Globals.SQUARES_QUANTITY_HORIZONTALLY);
                    }
                    layoutParams.width = layoutParams.height;
                    layoutParams.dimensionRatio = "H,1:1";
                    layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

                    // grid, drawingAreaSender and drawingBuffer share one LayoutParams object, so
                    // all three stack exactly on top of each other.
                    grid.setLayoutParams(layoutParams);
                    drawingAreaSender.setLayoutParams(layoutParams);
                    drawingBuffer.setLayoutParams(layoutParams);

                    Globals.width = Globals.height = layoutParams.height;

                    // Base sizes are recomputed only when not zoomed, so a non-zero magnifyValue
                    // keeps the zoom-dependent values already in Globals. squareSizeSmall comes
                    // from the panning width before it is trimmed below, but integer division by
                    // the square count gives the same quotient either way.
                    if (Globals.magnifyValue == 0) {
                        Globals.squareSize = Globals.width / Globals.SQUARES_QUANTITY_HORIZONTALLY;
                        Globals.squareSizeSmall = panningArea.getWidth() / Globals.SQUARES_QUANTITY_HORIZONTALLY;
                        Globals.squaresRatio = (float) Globals.squareSize / Globals.squareSizeSmall;
                        // newPanningSize is the visible canvas side measured in panning-area
                        // pixels. Unzoomed it equals the whole panning side, for example 1056 / 33
                        // * 10 = 320.
                        Globals.newPanningSize = (float) Globals.width / Globals.squareSize * Globals.squareSizeSmall;
                    }

                    int panningWidth = panningArea.getWidth();
                    width = panningWidth % Globals.SQUARES_QUANTITY_HORIZONTALLY;
                    layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    // The panning area gets the same trim, so its height is a multiple of the
                    // square count. With a MATCH_CONSTRAINT width and an H,1:1 ratio it stays
                    // square.
                    layoutParams.height = panningWidth - width;
                    layoutParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_SPREAD;
                    layoutParams.dimensionRatio = "H,1:1";
                    layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

                    panningArea.setLayoutParams(layoutParams);
                    panningAreaBuffer.setLayoutParams(layoutParams);
                    movingArea.setLayoutParams(layoutParams);

                    // The ad is shown only when the leftover height minus the canvas exceeds 50
                    // dp. In the example, 1233 - 1056 = 177 px is more than 137.5 px, so the ad
                    // appears.
                    if (remaining - Globals.width > 50 * getResources().getDisplayMetrics().density) {
                        //the remaining space is enough for ads
                        mAdView = findViewById(R.id.adView);
                        mAdView.setVisibility(View.VISIBLE);
                    }
                } else if (layoutPass == 2) {
                    Rect r = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    // The top of the visible display frame gives the height taken by the status
                    // bar.
                    Globals.statusBarHeight = r.top;
                    //color tabs palette (20 colors per tab)
                    colorPager.setCurrentItem(Globals.currentColorPosition / 20);

                    animationHandler.post(fadeIn);
                }

                layoutPass++;
            }
        });

        // Restores the tool icon from the Globals flags, checked in the order marker, bucket,
        // dropper, eraser. If no flag is set, no button is highlighted.
        if(Globals.marker)
            setSelected(btnMarker);
        else if(Globals.bucket)
            setSelected(btnBucket);
        else if(Globals.dropper)
            setSelected(btnDropper);
        else if(Globals.eraser)
            setSelected(btnEraser);

        checkUndoRedo();
    }

    /**
     * Button states only mirror Globals.canUndo and canRedo. Call this after any action that can
     * change the history.
     */
    void checkUndoRedo() {
        btnUndo.setEnabled(Globals.canUndo);
        btnRedo.setEnabled(Globals.canRedo);
    }

    /**
     * Builds all three palette fragments up front and gives each its page index and a weak
     * ColorDelegate back to the activity. getItem just indexes that list, so positions outside 0
     * to 2 would throw.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

        ArrayList<ScreenSlidePageFragment> colorScreens = new ArrayList<>();

        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);

            int pages = 3;

            for(int i = 0; i < pages; i++) {
                ScreenSlidePageFragment screen = new ScreenSlidePageFragment();
                screen.colorDelegate = new WeakReference<ColorDelegate>(DrawingActivity.this);
                screen.screenNumber = i;
                colorScreens.add(screen);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return colorScreens.get(position);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    private void registerListeners() {
        btnMyStickers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button ignores taps while a finger is down on the drawing or the panning
                // area, so a tool or the history cannot change in the middle of a stroke or a pan.
                if (Globals.isDrawingDown || Globals.isPanningDown)
                    return;

                Intent data = new Intent();
                DrawingActivity.this.setResult(BACK_TO_STICKERS, data);
                DrawingActivity.this.finish();
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.isDrawingDown || Globals.isPanningDown)
                    return;

                // Save new returns SAVE_FILES, Replace returns SAVE_AND_DELETE_FILES, and Cancel
                // only closes the dialog, leaving the activity open.
                if (editMode) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DrawingActivity.this);
                    builder.setMessage(R.string.save_or_replace);
                    builder.setTitle(R.string.save_sticker);
                    builder.setNegativeButton(R.string.save_new, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent data = new Intent();
                            DrawingActivity.this.setResult(SAVE_FILES, data);
                            DrawingActivity.this.finish();
                        }
                    });

                    builder.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent data = new Intent();
                            DrawingActivity.this.setResult(SAVE_AND_DELETE_FILES, data);
                            DrawingActivity.this.finish();
                        }
                    });

                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });

                    AlertDialog ad = builder.create();
                    ad.show();
                } else {
                    Intent data = new Intent();
                    DrawingActivity.this.setResult(SAVE_FILES, data);
                    DrawingActivity.this.finish();
                }
            }
        });

        btnMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.isDrawingDown || Globals.isPanningDown)
                    return;

                drawingAreaSender.setMarker();
                setSelected((ImageButton) v);
            }
        });
        btnBucket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.isDrawingDown || Globals.isPanningDown)
                    return;

                drawingAreaSender.setBucket();
                setSelected((ImageButton) v);
            }
        });
        btnDropper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.isDrawingDown || Globals.isPanningDown)
                    return;

                drawingAreaSender.setDropper();
                setSelected((ImageButton) v);
            }
        });
        btnEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.isDrawingDown || Globals.isPanningDown)
                    return;

                drawingAreaSender.setAndSendEraser();
                setSelected((ImageButton) v);
            }
        });
        btnTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.isDrawingDown || Globals.isPanningDown)
                    return;

                drawingAreaSender.setAndSendClear();
            }
        });
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides the touch guard, undo also checks the enabled state that checkUndoRedo
                // keeps in sync with Globals. It re-reads that state right after undoing.
                if (Globals.isDrawingDown || Globals.isPanningDown || !btnUndo.isEnabled())
                    return;

                drawingAreaSender.undoDrawing();
                checkUndoRedo();
            }
        });
        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.isDrawingDown || Globals.isPanningDown || !btnRedo.isEnabled())
                    return;

                drawingAreaSender.redoDrawing();
                checkUndoRedo();
            }
        });
    }

    @Override
    public void pinch(float realSpanDelta, float focalPointX, float focalPointY,
                      float realFocusPointMoveX, float realFocusPointMoveY) {
        // The span change is scaled down by 10 and truncated to int. Example: magnifyValue 0 with
        // a delta of 25 becomes (int) 2.5 = 2, giving a scale of about 1.06.
        Globals.magnifyValue = (int) (Globals.magnifyValue + realSpanDelta / 10);
        float scaleFactor = 1 + (float)(Globals.magnifyValue) / 33.33f;

        // The upper zoom bound is the square count divided by 8 using integer division. With 32
        // squares it is 4, so magnifyValue 120 (scale 4.6) is clamped to 4 and stored as (int)
        // 99.99 = 99.
        float max = (float) (Globals.SQUARES_QUANTITY_HORIZONTALLY / 8);
        if (scaleFactor > max) {
            scaleFactor = max;
            Globals.magnifyValue = (int) ((scaleFactor - 1) * 33.33f);
        } else if (scaleFactor < 1) {
            Globals.magnifyValue = 0;
            scaleFactor = 1;
        }

        magnify(scaleFactor, focalPointX, focalPointY, realSpanDelta, realFocusPointMoveX, realFocusPointMoveY);
    }

    @Override
    public void updatePanningBuffer() {
        panningAreaBuffer.invalidate();
    }

    /**
     * Recomputes squareSize, squaresRatio and newPanningSize for the new scale, then moves the
     * viewport origin in panning coordinates. Example: zooming from 33 px to 66 px squares with 10
     * px small squares shrinks newPanningSize from 320 to 160, so panningX grows by (320 - 160) /
     * 2 = 80 and the view stays centered.
     */
    private void magnify(float scaleFactor, float focalPointX, float focalPointY,
                         float realSpanDelta, float realFocusPointMoveX, float realFocusPointMoveY) {
        float oldSquareSize = Globals.squareSize;
        // Globals.width / SQUARES_QUANTITY_HORIZONTALLY is integer division done before the float
        // multiply, so squareSize is always a multiple-based value of the unzoomed square and is
        // truncated again to int.
        Globals.squareSize = (int) (Globals.width / Globals.SQUARES_QUANTITY_HORIZONTALLY * scaleFactor);
        Globals.squaresRatio = (float) Globals.squareSize / Globals.squareSizeSmall;

        float oldPanningSize = Globals.newPanningSize;
        Globals.newPanningSize = (float) Globals.width / Globals.squareSize * Globals.squareSizeSmall;

        // Finger movement on the big canvas is divided by squaresRatio to turn it into
        // panning-area pixels.
        Globals.panningX += (oldPanningSize - Globals.newPanningSize) / 2 + realFocusPointMoveX / Globals.squaresRatio;
        Globals.panningY += (oldPanningSize - Globals.newPanningSize) / 2 + realFocusPointMoveY / Globals.squaresRatio;

        // Focal-point correction runs only for real pinches. zoomOut passes a zero span delta, so
        // its zoom stays centered. The point under the fingers is kept still by moving the
        // viewport by how far its distance from the center grew with the new square size.
        if (Math.abs(realSpanDelta) > 1.0f) {
            //distX and distY are the distances between the screen center and the focal point
            float distX = Globals.width / 2 - focalPointX;
            float distY = Globals.width / 2 - focalPointY;

            float size = (float)Globals.squareSize / oldSquareSize;

            float distX2 = size * distX;
            float distY2 = size * distY;

            float moveX = (distX2 - distX);
            float moveY = (distY2 - distY);

            Globals.panningX -= moveX / Globals.squaresRatio;
            Globals.panningY -= moveY / Globals.squaresRatio;
        }

        // Keeps the viewport inside the panning area and converts it into canvas margins.
        PanningAreaBuffer.applyPanning();

        // Everything that depends on squareSize and the panning offsets is redrawn after the
        // change.
        grid.invalidate();
        drawingAreaSender.invalidate();
        panningAreaBuffer.invalidate();
    }

    /**
     * Recolors the tool icon that setSelected built from a selected_ drawable. It edits the
     * GradientDrawable layer in place, so nothing has to be set again. It stops at the first
     * tagged child whose image is a LayerDrawable.
     */
    private void updateSelectedTool() {
        for (int i = 0; i < toolsParent.getChildCount(); i++) {
            if (toolsParent.getChildAt(i).getTag() != null) {
                ImageButton button = (ImageButton) toolsParent.getChildAt(i);

                if(button.getDrawable() instanceof LayerDrawable) {
                    Drawable fullColor = ((LayerDrawable) button.getDrawable()).findDrawableByLayerId(R.id.fullColor);
                    ((GradientDrawable)fullColor).setColor(Globals.currentColor);
                    return;
                }
            }
        }
    }

    /**
     * Only children of toolsParent that carry a tag are treated as tool buttons. The tag string is
     * the drawable name: "selected_" plus the tag for the chosen button, with its fullColor layer
     * tinted to the current color, and the bare tag for the rest.
     */
    private void setSelected(ImageButton button) {
        for (int i = 0; i < toolsParent.getChildCount(); i++) {
            if (toolsParent.getChildAt(i).getTag() != null) {
                ImageButton imageButton = (ImageButton) toolsParent.getChildAt(i);
                if (imageButton == button) {
                    int resOriginal = getApplicationContext().getResources().getIdentifier("selected_"+imageButton.getTag(), "drawable", getApplicationContext().getPackageName());
                    LayerDrawable ld = (LayerDrawable) ContextCompat.getDrawable(getApplicationContext(), resOriginal);
                    Drawable fullColor = ld.findDrawableByLayerId(R.id.fullColor);
                    ((GradientDrawable)fullColor).setColor(Globals.currentColor);
                    imageButton.setImageDrawable(ld);
                } else {
                    int resId = getApplicationContext().getResources().getIdentifier(imageButton.getTag()+"", "drawable", getApplicationContext().getPackageName());
                    imageButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), resId));
                }
            }
        }
    }

    /**
     * The previously selected swatch is redrawn as unselected before selectedColorView and
     * currentColorPosition are overwritten. Positions below 20 read from the fixed initial colors
     * and higher ones from the custom colors map.
     */
    private void changeColor(View button, int newPosition, int color) {
        LayerDrawable ld = (LayerDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.full_color);
        Drawable fullColor = ld.findDrawableByLayerId(R.id.fullColor);

        if (Globals.currentColorPosition < 20) {
            ((GradientDrawable)fullColor).setColor(Globals.initialColors.get(Globals.currentColorPosition));
        } else {
            ((GradientDrawable)fullColor).setColor(Globals.colors.get(Globals.currentColorPosition));
        }
        selectedColorView.setBackground(ld);

        LayerDrawable ldSelected = (LayerDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.selected_color);
        Drawable fullColorGD = ldSelected.findDrawableByLayerId(R.id.fullColor);
        ((GradientDrawable)fullColorGD).setColor(color);
        button.setBackground(ldSelected);

        selectedColorView = button;
        Globals.currentColorPosition = newPosition;
    }

    //Change color click
    @Override
    public void colorSelected(View button, int newPosition, int color) {
        changeColor(button, newPosition, color);
        // Both branches send the color. setSelected only swaps tool icons, here highlighting
        // btnMarker, while otherwise the current tool's icon is just retinted.
        if(Globals.eraser) {
            //Back to marker mode
            drawingAreaSender.setAndSendColor(color);
            setSelected(btnMarker);
        } else {
            drawingAreaSender.setAndSendColor(color);
            updateSelectedTool();
        }
    }

    @Override
    public void showColorMenu(int color, int x, int y, int width, int height, View button) {
        Intent intent = new Intent(this, ColorPickerActivity.class);
        intent.putExtra(ColorPickerActivity.EXTRA_CP_COLOR, color);
        // The picker is told the palette is full when the custom colors map holds exactly 40
        // entries.
        intent.putExtra(ColorPickerActivity.EXTRA_CP_PALETTE_FULL, Globals.colors.size() == 40);

        // Only swatches on pages after the first, the initial colors, can be modified or deleted
        // in the picker.
        if (colorPager.getCurrentItem() > 0)
            intent.putExtra(ColorPickerActivity.EXTRA_CP_MODIFIABLE, true);

        // This is kept for COLOR_MODIFIED and COLOR_DELETED, which act on the swatch that opened
        // the picker.
        colorButtonSender = button;
        DrawingActivity.this.startActivityForResult(intent, COLOR_PICKER_REQUEST_CODE);
    }

    @Override
    public void changeCurrentColorView(View colorView) {
        // Lets a palette page report which of its views is the selected swatch.
        selectedColorView = colorView;
    }

    private void unselectColor() {
        LayerDrawable ld = (LayerDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.full_color);
        Drawable fullColor = ld.findDrawableByLayerId(R.id.fullColor);
        if (Globals.currentColorPosition < 20) {
            ((GradientDrawable) fullColor).setColor(Globals.initialColors.get(Globals.currentColorPosition));
        } else {
            ((GradientDrawable) fullColor).setColor(Globals.colors.get(Globals.currentColorPosition));
        }
        selectedColorView.setBackground(ld);
    }

    //Already changes and saves the color (includes unselect and change background)
    private void addColor(int color) {
        ViewGroup screenLayout;
        LinearLayout rowLayout;
        View colorViewChild;
        for (int iPage = 1/*Skip initial colors*/; iPage < colorPager.getChildCount(); iPage++) {
            screenLayout = (ViewGroup) colorPager.getChildAt(iPage);
            for (int iRow = 0; iRow < screenLayout.getChildCount(); iRow++) {
                rowLayout = (LinearLayout) screenLayout.getChildAt(iRow);
                for (int iColView = 0; iColView < rowLayout.getChildCount(); iColView++) {
                    colorViewChild = rowLayout.getChildAt(iColView);
                    //First empty slot
                    if (!(colorViewChild.getBackground() instanceof LayerDrawable)) {
                        //Change the current color view and set it as selected
                        unselectColor();

                        LayerDrawable ld = (LayerDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.selected_color);
                        Drawable fullColor = ld.findDrawableByLayerId(R.id.fullColor);
                        ((GradientDrawable) fullColor).setColor(color);

                        colorViewChild.setBackground(ld);

                        selectedColorView = colorViewChild;
                        // The tag is read as an int, so every palette swatch must carry an Integer
                        // tag.
                        Globals.currentColorPosition = (int) colorViewChild.getTag();

                        Globals.colors.put((int) colorViewChild.getTag(), color);
                        // Switches to the page holding the new swatch so the user can see it.
                        colorPager.setCurrentItem(iPage);
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case COLOR_PICKER_REQUEST_CODE:
                // The picker's result codes: COLOR_ADDED adds a new color, COLOR_MODIFIED recolors
                // the swatch in colorButtonSender, COLOR_DELETED empties that swatch. A missing
                // chosen color extra reads as 0.
                if (data != null) {
                    int color = data.getIntExtra(ColorPickerActivity.EXTRA_CP_CHOSEN_COLOR, 0);
                    if (resultCode == ColorPickerActivity.COLOR_ADDED) {
                        addColor(color);
                        if (Globals.eraser) {
                            drawingAreaSender.setAndSendColor(color);
                            setSelected(btnMarker);
                        } else {
                            drawingAreaSender.setAndSendColor(color);
                            updateSelectedTool();
                        }
                    } else if (resultCode == ColorPickerActivity.COLOR_MODIFIED) {
                        // The swatch is recolored by changing its existing LayerDrawable
                        // background in place.
                        LayerDrawable ldSelected = (LayerDrawable) colorButtonSender.getBackground();
                        Drawable fullColorGD = ldSelected.findDrawableByLayerId(R.id.fullColor);
                        ((GradientDrawable) fullColorGD).setColor(color);

                        colorButtonSender.setBackground(ldSelected);

                        Globals.colors.put((int) colorButtonSender.getTag(), color);
                        drawingAreaSender.setAndSendColor(color);
                        updateSelectedTool();
                    } else if (resultCode == ColorPickerActivity.COLOR_DELETED) {
                        // The swatch is reset to the empty drawable and dropped from
                        // Globals.colors. Selection then falls back to the view tagged 0, the
                        // first initial color, which is also sent as the drawing color.
                        colorButtonSender.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.empty_color));

                        Integer intTag = (Integer) colorButtonSender.getTag();
                        Globals.colors.remove(intTag);

                        selectedColorView = colorPager.findViewWithTag(0);
                        LayerDrawable ld = (LayerDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.selected_color);
                        Drawable fullColor = ld.findDrawableByLayerId(R.id.fullColor);
                        ((GradientDrawable) fullColor).setColor(Globals.initialColors.get(0));
                        selectedColorView.setBackground(ld);
                        Globals.currentColorPosition = 0;

                        drawingAreaSender.setAndSendColor(Globals.initialColors.get(0));
                        updateSelectedTool();
                    }


                }
                break;
        }
    }

    /**
     * Drawing: Finished drawing touches (finger screen off)
     */
    @Override
    public void finishedTouches() {
        checkUndoRedo();
    }

    /**
     * Enables or disables the trash and send buttons
     *
     * @param hasDrawn whether something is drawn
     */
    @Override
    public void finishedDrawing(boolean hasDrawn) {
        // With nothing drawn, trash and send are disabled unless a long press on the panning
        // buffer is active, so they stay enabled while the drawing is being moved.
        if (hasDrawn) {
            btnTrash.setEnabled(true);
            btnSend.setEnabled(true);
        } else if (!panningAreaBuffer.longPressActivated) {
            btnTrash.setEnabled(false);
            btnSend.setEnabled(false);
        }
    }

    @Override
    public void pixelModified() {
        drawingAreaSender.invalidate();
        panningArea.invalidate();
    }

    /**
     * Panning: Moving bounds
     */
    @Override
    public void panningMoved() {
        grid.invalidate();
        drawingAreaSender.invalidate();
        panningAreaBuffer.invalidate();
    }

    /**
     * Panning: Moving drawing
     * Zoom out the big drawing
     * Start the animation and blinking borders
     */
    @Override
    public void panningLongPressed() {
        // Sets the flag before posting blinkingArrows, which toggles the arrows only while
        // isMovingDrawing is true. zoomOut runs in parallel and shrinks the zoom back to 1.
        isMovingDrawing = true;
        animationHandler.post(zoomOut);
        animationHandler.post(blinkingArrows);
    }

    /**
     * Drawing: Moving drawing
     * Draw the drawing buffer
     */
    @Override
    public void drawingMoved() {
        panningArea.invalidate();
        drawingAreaSender.invalidate();
    }

    @Override
    public void drawingMovedEnded(boolean moved) {
        if (moved) {
            // The move is sent only when the drawing actually shifted. Clearing the flag makes the
            // next blinkingArrows run hide the arrows and stop rescheduling.
            drawingAreaSender.setAndSendMoved();
        }

        isMovingDrawing = false;
        movingArea.setVisibility(View.INVISIBLE);
    }

    @Override
    public void colorPicked(String rgb) {
        // Looks for the decoded color among the 20 initial colors first, then among the custom
        // colors, where the page is key / 20 (key 27 is on page 1). If neither has it, the color
        // is added to the first free custom slot.
        int color = Globals.colorDecoder(rgb);
        for(int i = 0; i < 20; i++) {
            if(color == Globals.initialColors.get(i)) {
                changeColor(colorPager.findViewWithTag(i),i,color);
                colorPager.setCurrentItem(0);
                updateSelectedTool();
                return;
            }
        }

        for(int key : Globals.colors.keySet()) {
            if(color == Globals.colors.get(key)) {
                changeColor(colorPager.findViewWithTag(key), key, color);
                colorPager.setCurrentItem(key / 20);
                updateSelectedTool();
                return;
            }
        }

        addColor(color);
        drawingAreaSender.setAndSendColor(color);
        updateSelectedTool();
    }

    @Override
    public void bucketNeeded(Point pixel) {
        // bucketNeeded, setAndSendColor and undoRedo are forwarded unchanged to drawingAreaSender.
        drawingAreaSender.bucketNeeded(pixel);
    }

    @Override
    public void setAndSendColor(int newColor) {
        drawingAreaSender.setAndSendColor(newColor);
    }

    @Override
    public void undoRedo() {
        drawingAreaSender.undoRedo();
    }

    /**
     * Write the colors to a file
     */
    void saveColorsFile() {
        // Serializes the custom colors as "position:encoded" pairs joined by commas. Example:
        // "21:x,25:y", where the trailing comma is removed. An empty map writes an empty file.
        StringBuilder sb = new StringBuilder();
        for(int i : Globals.colors.keySet()) {
            sb.append(i).append(":").append(Globals.colorEncoder(Globals.colors.get(i))).append(",");
        }
        if(sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
        }
        File file = new File(getFilesDir(), "colors.txt");
        // The file is overwritten in full with bytes in the platform default charset. Any write
        // error is caught and does not propagate.
        try (FileOutputStream fos = new FileOutputStream(file)){
            fos.write(sb.toString().getBytes());
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the My Stickers button, except that it skips the touch-in-progress
        // check.
        Intent data = new Intent();

        DrawingActivity.this.setResult(BACK_TO_STICKERS, data);
        DrawingActivity.this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Colors and the matrix are saved on every pause, not only when the activity finishes.
        saveColorsFile();
        //save matrix!
        Globals.saveBackupMatrix(getApplicationContext());
    }

    //animation for fading in
    Runnable fadeIn = new Runnable() {
        @Override
        public void run() {
            // Raises alpha by 0.1 every 10 ms from its current value. Starting at 0, it takes
            // about ten steps, and the final set pins it to exactly 1.
            rootView.setAlpha(rootView.getAlpha() + ((float) 1 / 10));

            if (rootView.getAlpha() < 1) {
                animationHandler.postDelayed(this, 10);
            } else {
                rootView.setAlpha(1);
            }
        }
    };
    //animation for blinking arrows when moving drawing
    Runnable blinkingArrows = new Runnable() {
        @Override
        public void run() {
            // Toggles the arrow overlay every 500 ms. The first run after isMovingDrawing is
            // cleared hides it and does not repost.
            if (isMovingDrawing) {
                if (movingArea.getVisibility() == View.INVISIBLE)
                    movingArea.setVisibility(View.VISIBLE);
                else
                    movingArea.setVisibility(View.INVISIBLE);
                animationHandler.postDelayed(this, 500);
            } else {
                movingArea.setVisibility(View.INVISIBLE);
            }

        }
    };
    //animation for zooming out the drawing
    Runnable zoomOut = new Runnable() {
        @Override
        public void run() {
            // The step grows with the grid: 20 magnify units per frame for each 32 squares, at
            // least 20. With 32 squares, magnifyValue 99 reaches 0 in five frames, 50 ms apart.
            int magnifyPassValue = Globals.SQUARES_QUANTITY_HORIZONTALLY / 32;
            if (magnifyPassValue < 1)
                magnifyPassValue = 1;

            Globals.magnifyValue -= 20 * magnifyPassValue;
            if (Globals.magnifyValue < 0)
                Globals.magnifyValue = 0;
            float scaleFactor = 1 + (float) (Globals.magnifyValue) / 33.33f;
            magnify(scaleFactor, 0, 0, 0, 0, 0);
            if (Globals.magnifyValue > 0)
                animationHandler.postDelayed(this, 50);
        }
    };

    private SeekBar.OnSeekBarChangeListener zoomListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Globals.magnifyValue = progress;

            float scaleFactor = 1 + (float)progress / 33.33f;
            if (scaleFactor > 4) {
            } else if (scaleFactor < 1) {
            } else if (scaleFactor == 1) {
            } else {
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
