/*
 * Lets the user pick a color and returns it with add, modify or delete result codes. There is a
 * 25-entry hue strip: one light gray plus 24 hues spaced 15 degrees apart. Below it, an 8-column
 * grid shows saturation and brightness variations of the current hue. Intent extras give the
 * starting color (0 means none), whether modify and delete are offered, and whether add is
 * disabled. getHueSatBri maps any color to a hue index, row and column, which set the seek bar,
 * the starting grid cell and the palette cells already in use. The grid adapter reports picks
 * through VariationDelegate into backgroundColor, and add and modify return that value.
 */
package com.fenrenia.stixel.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.R;
import com.fenrenia.stixel.Variation;
import com.fenrenia.stixel.adapters.VariationAdapter;
import com.fenrenia.stixel.delegates.VariationDelegate;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ColorPickerActivity  extends AppCompatActivity implements VariationDelegate {
    public static final String EXTRA_CP_COLOR = "com.fenrenia.stixel.cp.color";
    public static final String EXTRA_CP_MODIFIABLE = "com.fenrenia.stixel.cp.modifiable";
    public static final String EXTRA_CP_PALETTE_FULL = "com.fenrenia.stixel.cp.palettefull";
    public static final String EXTRA_CP_CHOSEN_COLOR = "com.fenrenia.stixel.cp.chosencolor";
    public static final int COLOR_ADDED = 1;
    public static final int COLOR_MODIFIED = 2;
    public static final int COLOR_DELETED = 3;

    int backgroundColor;
    LinearLayoutCompat hueCollection;
    RecyclerView variationsColorCollection;
    /**
     * Index 0 holds the gray entry; indexes 1..24 hold hues 0, 15, ... 345 degrees at full
     * saturation and brightness.
     */
    int []colorsArray = new int[25];
    SeekBar hueSeekBar;
    VariationAdapter variationAdapter;
    /**
     * Seek bar position, 0 for the gray set and 1..24 for the colored hues.
     */
    int selectedHueIndex = 0;
    AppCompatButton addColor, modifyColor, deleteColor;
    View color;
    LinearLayoutCompat colorPickerMenu;
    boolean isPaletteFull;
    boolean isColorModifiable = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_color_picker);

        // Storing View Items
        hueCollection = findViewById(R.id.hueCollection);
        variationsColorCollection = findViewById(R.id.variationsColorCollection);
        hueSeekBar = findViewById(R.id.hueSeekBar);
        color = findViewById(R.id.cpColor);
        addColor = findViewById(R.id.addColorNew);
        modifyColor = findViewById(R.id.modifyColorNew);
        deleteColor = findViewById(R.id.deleteColor);
        colorPickerMenu = findViewById(R.id.colorPickerMenu);

        readIntentParams(getIntent());

        loadHues();

        // With no starting color, nothing can be modified or deleted, so the flag is forced off
        // whatever the extra said.
        if (backgroundColor == 0) {
            isColorModifiable = false;
            modifyColor.setVisibility(View.GONE);
            deleteColor.setVisibility(View.GONE);
            color.setVisibility(View.INVISIBLE);
        }
        else {
            if (isPaletteFull) {
                addColor.setEnabled(false);
                addColor.setTextColor(Color.LTGRAY);
            }

            if (!isColorModifiable) {
                modifyColor.setVisibility(View.GONE);
                deleteColor.setVisibility(View.GONE);
            }

            // The swatch's background must be a GradientDrawable for this cast to succeed.
            GradientDrawable shape = (GradientDrawable) color.getBackground();
            shape.setColor(backgroundColor);

            Variation chosenColor = getHueSatBri(backgroundColor);
            selectedHueIndex = chosenColor.hueIndex;
        }

        hueSeekBar.setProgress(selectedHueIndex);

        loadVariations();
        // Listeners are attached only after loadVariations, because hueListener calls into
        // variationAdapter.
        registerListeners();
    }


    private void readIntentParams(Intent intent) {
        backgroundColor = intent.getIntExtra(EXTRA_CP_COLOR, 0);
        isColorModifiable = intent.getBooleanExtra(EXTRA_CP_MODIFIABLE, false);
        isPaletteFull = intent.getBooleanExtra(EXTRA_CP_PALETTE_FULL, false);
    }

    private void registerListeners() {
        hueSeekBar.setOnSeekBarChangeListener(hueListener);

        addColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_CP_CHOSEN_COLOR, backgroundColor);
                setResult(COLOR_ADDED, returnIntent);
                finish();
            }
        });

        modifyColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_CP_CHOSEN_COLOR, backgroundColor);
                setResult(COLOR_MODIFIED, returnIntent);
                finish();
            }
        });

        deleteColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Unlike add and modify, the delete result carries no color extra.
                setResult(COLOR_DELETED, returnIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x, y;

        x = event.getX();
        // The touch y is shifted by Globals.statusBarHeight before it is compared with the menu's
        // edges.
        y = event.getY() - Globals.statusBarHeight;

        // Only a finger release is handled here; other actions go to the default handling.
        if (action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }

        // Touch released outside the menu closes the picker
        if (x < colorPickerMenu.getLeft() || x > colorPickerMenu.getRight() || y < colorPickerMenu.getTop() || y > colorPickerMenu.getBottom()) {
            setResult(RESULT_CANCELED, null);
            finish();
        }
        return true;
    }

    private void loadHues() {
        colorsArray[0] = Color.HSVToColor(new float[] { 0, 0, 0.85f });
        hueCollection.getChildAt(0).setBackgroundColor(colorsArray[0]);

        int hue = 0;
        // The loop is bounded by hue, not i: it runs 24 times with i from 1 to 24 and hue from 0
        // to 345. hueCollection therefore needs at least 25 children.
        for(int i = 1; hue < 360; i++) {
            colorsArray[i] = Color.HSVToColor(new float[]{hue, 1, 1});
            hueCollection.getChildAt(i).setBackgroundColor(colorsArray[i]);
            hue += 15;
        }

        hueSeekBar.setThumb(getResources().getDrawable(R.drawable.picker));
        hueSeekBar.setProgressDrawable(null);
    }

    private void loadVariations() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 8, GridLayoutManager.VERTICAL, false);
        variationsColorCollection.setLayoutManager(gridLayoutManager);

        // Color Palette are stored based on it's value pos:
        // hueIndex Row Cell
        HashMap<Integer, Boolean> paletteUsedColors = new HashMap<>();
        for (Integer key : Globals.colors.keySet()) {
            Integer element = Globals.colors.get(key);
            if (element != null) {
                // Each hue owns 48 grid cells (6 rows of 8), so pos = hueIndex*48 + row*8 + col.
                // For example, hue index 2, row 3, col 5 gives 96 + 24 + 5 = 125. Only the map's
                // values matter here; its keys are ignored.
                int pos = 48;

                Variation hsb = getHueSatBri(element);
                pos *= hsb.hueIndex;
                pos += (hsb.row * 8);
                pos += hsb.col;
                paletteUsedColors.put(pos, true);
            }
        }

        Variation currentHsb;
        if (backgroundColor != 0) {
            currentHsb = getHueSatBri(backgroundColor);
        } else {
            // With no starting color, a placeholder Variation is used instead of mapping 0 through
            // getHueSatBri.
            currentHsb = new Variation(-1, -1, 0);
        }

        // A hue index is turned into degrees as (index - 1) * 15: index 1 gives 0 and index 24
        // gives 345. Index 0 gives -15, with the gray flag set true.
        variationAdapter = new VariationAdapter((selectedHueIndex - 1) * 15, currentHsb.row, currentHsb.col, selectedHueIndex <= 0, paletteUsedColors);
        variationAdapter.delegate = new WeakReference<>(this);
        variationsColorCollection.setAdapter(variationAdapter);
    }

    private SeekBar.OnSeekBarChangeListener hueListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Position 0 switches the grid to the gray set; other positions use the same degree
            // conversion as loadVariations.
            boolean isNonColor = progress == 0;
            variationAdapter.setHue((progress - 1) * 15, isNonColor);

            variationAdapter.notifyDataSetChanged();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * A color counts as colored when its saturation is above 0.0625. Its hue index is the strip
     * entry whose hue lies within 7.5 degrees of it. Its row comes from six brightness bands, and
     * its column from eight saturation bands running in reverse. Other colors are matched against
     * 48 evenly spaced gray levels. Any field not matched keeps the value set at construction.
     */
    private Variation getHueSatBri(int color) {
        float hue, saturation, brightness;
        Variation returnVariation = new Variation(0, 0, 1);

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        brightness = hsv[2];

        if (saturation > 0.0625f) {
            // The search starts at 1, skipping the gray entry at index 0.
            for (int i = 1; i < colorsArray.length; i++) {
                Color.colorToHSV(colorsArray[i], hsv);
                if (hsv[0] - 7.5 < hue && hsv[0] + 7.5 > hue) {
                    returnVariation.hueIndex = i;
                    break;
                }
            }

            // Rows
            if (brightness <= .25f) {
                returnVariation.row = 0;
            }
            else if (brightness >.25f && brightness <=.416f) {
                returnVariation.row = 1;
            }
            else if (brightness > .416f && brightness <= .581f) {
                returnVariation.row = 2;
            }
            else if (brightness > .581f && brightness <= .747f) {
                returnVariation.row = 3;
            }
            else if (brightness > .747f && brightness <= .913f) {
                returnVariation.row = 4;
            }
            else {
                returnVariation.row = 5;
            }

            // Higher saturation gives a lower column; for example, saturation 0.5 gives col 4, and
            // 0.95 falls through to col 0.
            if (saturation <= .1875f) {
                returnVariation.col = 7;
            }
            else if (saturation >= .1876f && saturation <= .3125f) {
                returnVariation.col = 6;
            }
            else if (saturation >= .3126f && saturation <= .4375f) {
                returnVariation.col = 5;
            }
            else if (saturation >= .4376f && saturation <= .5625f) {
                returnVariation.col = 4;
            }
            else if (saturation >= .5626f && saturation <= .6875f) {
                returnVariation.col = 3;
            }
            else if (saturation >= .6876f && saturation <= .8125f) {
                returnVariation.col = 2;
            }
            else if (saturation >= .8126f && saturation <= .9375f) {
                returnVariation.col = 1;
            }
            else {
                returnVariation.col = 0;
            }

        }
        else { // Gray scale
            float grayTolerance = 0.01063f;
            // Gray level i is i/47, so brightness 0 matches i=0 (row 0, col 0) and brightness 1
            // matches i=47 (row 5, col 7). The loop stops at the first level within the tolerance.
            for(int i = 0; i < 48; i++) {
                float variationVal = (i / 47f);

                if (variationVal - grayTolerance < brightness && variationVal + grayTolerance > brightness) {
                    returnVariation.row = i / 8;
                    returnVariation.col = i % 8;

                    returnVariation.hueIndex = 0;
                    break;
                }
            }
        }

        return returnVariation;
    }

    @Override
    public void selectVariation(int color) {
        // Unlike selectDefaultVariation, this also redraws the grid so the new selection shows.
        backgroundColor = color;

        variationAdapter.notifyDataSetChanged();
    }

    @Override
    public void selectDefaultVariation(int color) {
        // Stores the color without refreshing the grid.
        backgroundColor = color;
    }

}
