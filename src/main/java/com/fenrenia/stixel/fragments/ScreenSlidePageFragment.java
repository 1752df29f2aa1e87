package com.fenrenia.stixel.fragments;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.R;
import com.fenrenia.stixel.delegates.ColorDelegate;

import java.lang.ref.WeakReference;

/**
 * Each instance shows one page of 20 color slots in rows of 5. A slot's global position is i*5 + j
 * + 20*page.
 */
public class ScreenSlidePageFragment extends Fragment {

    /**
     * Every use calls get() and uses the result directly, so this must be set and still reachable
     * whenever views are built or tapped.
     */
    public WeakReference<ColorDelegate> colorDelegate;

    //We use this variable to know which page (fragment) will be injected
    public int screenNumber = 0;

    /**
     * The page comes from this fragment's screenNumber, set by the pager adapter, so a view that
     * is built again or out of page order still shows its own page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

        //If we are at the first screen
        if(screenNumber == 0) {

            //For every row inside the root layout
            for(int i = 0; i < rootView.getChildCount(); i++) {

                //We get the row, which is also a LinearLayout with colors
                LinearLayout row = (LinearLayout) rootView.getChildAt(i);

                //For every color inside the LinearLayout
                for (int j = 0; j < row.getChildCount(); j++) {

                    //We get the color layer
                    View backgroundColorRect = row.getChildAt(j);
                    LayerDrawable layerColor;
                    GradientDrawable fullColor;

                    int currentId = Globals.currentColorPosition;
                    // Example: row 2, column 3 on page 1 gives idInPage 13 and global position 33.
                    int idInPage = i*5 + j;

                    // The selected slot gets the selected_color drawable and is handed to the
                    // delegate as the current color view.
                    if(currentId == idInPage + 20*screenNumber) {

                        ColorDelegate delegate = colorDelegate.get();
                        delegate.changeCurrentColorView(backgroundColorRect);

                        layerColor = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.selected_color);

                        //Search layer for the selected color
                        fullColor = (GradientDrawable) layerColor.findDrawableByLayerId(R.id.fullColor);

                    } else {

                        layerColor = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.full_color);

                        //Search layer for the selected color
                        fullColor = (GradientDrawable) layerColor.findDrawableByLayerId(R.id.fullColor);
                    }

                    //We set the color layer
                    int color = Globals.initialColors.get(idInPage);
                    // Page 0 reads the fixed initialColors by in-page index. Every slot needs an
                    // entry there, or unboxing into int fails.
                    fullColor.setColor(color);

                    //For every color we set the layers as the view background
                    backgroundColorRect.setBackground(layerColor);
                }
            }

            //If we are in any other screen
        } else {

            //For every row inside the root layout
            for(int i = 0; i < rootView.getChildCount(); i++) {

                //We get the row, which is also a LinearLayout with colors
                LinearLayout row = (LinearLayout) rootView.getChildAt(i);

                //For every color inside the LinearLayout
                for (int j = 0; j < row.getChildCount(); j++) {

                    //Check if the color is already in the Globals.colors hashmap
                    // Later pages look up Globals.colors by global position. Slots without an
                    // entry keep their layout background and never show the selected marker.
                    Integer colorInGlobals = Globals.colors.get(i*5+j+20*screenNumber);

                    //If the color exists we inject it into the view
                    if(colorInGlobals != null) {
                        //We get the color layer
                        View backgroundColorRect = row.getChildAt(j);
                        LayerDrawable layerColor;
                        GradientDrawable fullColor;

                        int color = colorInGlobals;

                        int currentId = Globals.currentColorPosition;
                        int idInPage = i*5 + j;

                        if(currentId == idInPage + 20*screenNumber) {

                            ColorDelegate delegate = colorDelegate.get();
                            delegate.changeCurrentColorView(backgroundColorRect);

                            layerColor = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.selected_color);

                            //Search layer for the selected color
                            fullColor = (GradientDrawable) layerColor.findDrawableByLayerId(R.id.fullColor);

                        } else {

                            layerColor = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.full_color);

                            //Search layer for the selected color
                            fullColor = (GradientDrawable) layerColor.findDrawableByLayerId(R.id.fullColor);

                        }

                        //We set the color layer
                        fullColor.setColor(color);

                        //For every color we set the layers as the view background
                        backgroundColorRect.setBackground(layerColor);
                    }
                }
            }
        }

        //For every row inside the root layout
        for(int i = 0; i < rootView.getChildCount(); i++) {

            //We get the row, which is also a LinearLayout with colors
            LinearLayout row = (LinearLayout) rootView.getChildAt(i);

            //For every color inside the LinearLayout
            for (int j = 0; j < row.getChildCount(); j++) {

                //We add the click listeners to every color
                View colorView = row.getChildAt(j);
                // Empty slots get listeners too, so tapping one opens the color menu.
                colorView.setOnClickListener(colorListener);
                colorView.setOnLongClickListener(colorLongListener);
                int tag = i*5 + j + 20*screenNumber;
                // The tag holds the global position, and both listeners read it back as an int.
                colorView.setTag(tag);

            }
        }
        return rootView;
    }

    private View.OnClickListener colorListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a drawing or panning touch is still down.
                    if (!Globals.isDrawingDown && !Globals.isPanningDown) {
                        int position = (int) v.getTag();

                        // Positions below 20 are the fixed colors of page 0.
                        if (position < 20) {
                            int color = Globals.initialColors.get(position);
                            ColorDelegate delegate = colorDelegate.get();
                            delegate.colorSelected(v, position, color);
                        } else {
                            if (Globals.colors.get(position) != null) {
                                int color = Globals.colors.get(position);
                                ColorDelegate delegate = colorDelegate.get();
                                delegate.colorSelected(v, position, color);
                            } else {
                                // An empty slot opens the color menu with color 0, placed at the
                                // slot's screen bounds.
                                int[] pos = new int[2];
                                v.getLocationOnScreen(pos);
                                ColorDelegate delegate = colorDelegate.get();
                                delegate.showColorMenu(0, pos[0], pos[1], v.getWidth(), v.getHeight(), v);
                            }
                        }
                    }
                }
            };

    private View.OnLongClickListener colorLongListener =
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = (int) v.getTag();
                    // A long press always opens the menu. An occupied slot is selected first, and
                    // an empty one passes color 0.
                    int color = 0;

                    if (position < 20) {
                        color = Globals.initialColors.get(position);
                        ColorDelegate delegate = colorDelegate.get();
                        delegate.colorSelected(v, position, color);
                    } else {
                        if (Globals.colors.get(position) != null) {
                            color = Globals.colors.get(position);
                            ColorDelegate delegate = colorDelegate.get();
                            delegate.colorSelected(v, position, color);
                        }
                    }

                    int[] pos = new int[2];
                    v.getLocationOnScreen(pos);
                    ColorDelegate delegate = colorDelegate.get();
                    delegate.showColorMenu(color, pos[0], pos[1], v.getWidth(), v.getHeight(), v);

                    // Returning true consumes the long press, so onClick does not also fire.
                    return true;
                }
            };
}
