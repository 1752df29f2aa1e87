/*
 * Shows one sticker full size and hands the user's choice back to the calling activity as a
 * result. The sticker name arrives as an intent extra. It is read before the image path is built,
 * and is sent back in the result intent for share, edit and delete. Each button finishes the
 * activity straight away. Results use the custom codes below rather than RESULT_OK.
 */
package com.fenrenia.stixel.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.R;

import java.io.File;

public class BigStickerActivity extends AppCompatActivity {

    public static final String EXTRA_BS_STICKER_NAME =  "com.fenrenia.stixel.bs.stickername";
    public static final String EXTRA_BS_SELECTED_STICKER = "com.fenrenia.stixel.bs.selectedsticker";

    public static final int SHARE_PRESSED = 1;
    public static final int EDIT_PRESSED = 2;
    public static final int EDIT_NOT_EMPTY_PRESSED = 3;
    public static final int DELETE_PRESSED = 4;

    AppCompatButton btnShare, btnEdit, btnDelete, btnCancel;

    private String stickerName = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_big_sticker);

        // Must run before the path is built and before the name checks below, since both read
        // stickerName.
        readIntentParams(getIntent());

        // Image
        ImageView image = findViewById(R.id.bigSticker);

        File imageDirectory = getFilesDir();
        File packsPath = new File(imageDirectory, "packs");
        // The file resolves to <filesDir>/packs/<Globals.selectedPack>/<stickerName>.png; for
        // example, a sticker named cat loads cat.png from the selected pack folder.
        File selectedPackPath = new File(packsPath.getAbsolutePath(), Globals.selectedPack);
        File image_path_file = new File( selectedPackPath, stickerName + ".png");
        Uri image_path_uri = Uri.fromFile(image_path_file);

        image.setImageURI(image_path_uri);

        // Other Items
        btnShare = findViewById(R.id.btnShare);
        btnEdit = findViewById(R.id.btnEdit);
        btnDelete = findViewById(R.id.btnDelete);
        btnCancel = findViewById(R.id.btnCancel);

        // Stickers named "a" or "b" get Edit and Delete greyed out and disabled, so for them only
        // Share or Cancel can end the activity.
        if (stickerName.equals("a") || stickerName.equals("b")) {
            btnEdit.setTextColor(Color.LTGRAY);
            btnEdit.setEnabled(false);

            btnDelete.setTextColor(Color.LTGRAY);
            btnDelete.setEnabled(false);
        }

        // Register Callback Events
        registerListeners();
    }

    private void registerListeners() {
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_BS_SELECTED_STICKER, stickerName);
                setResult(SHARE_PRESSED, returnIntent);
                finish();
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_BS_SELECTED_STICKER, stickerName);
                // The edit result code depends on Globals.matrixIsEmpty for
                // SQUARES_QUANTITY_HORIZONTALLY. This lets the caller tell EDIT_NOT_EMPTY_PRESSED
                // apart from a plain EDIT_PRESSED.
                if (!Globals.matrixIsEmpty(Globals.SQUARES_QUANTITY_HORIZONTALLY)) {
                    BigStickerActivity.this.setResult(EDIT_NOT_EMPTY_PRESSED, returnIntent);
                }
                else {
                    BigStickerActivity.this.setResult(EDIT_PRESSED, returnIntent);
                }
                finish();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_BS_SELECTED_STICKER, stickerName);
                BigStickerActivity.this.setResult(DELETE_PRESSED, returnIntent);
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult call here, so the caller receives Android's default RESULT_CANCELED
                // with no data.
                finish();
            }
        });
    }

    /**
     * The caller is expected to supply EXTRA_BS_STICKER_NAME, because onCreate dereferences
     * stickerName right after this.
     */
    private void readIntentParams(Intent intent) {
        stickerName = intent.getStringExtra(EXTRA_BS_STICKER_NAME);
    }
}
