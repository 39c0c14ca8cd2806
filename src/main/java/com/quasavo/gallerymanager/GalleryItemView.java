/*
 * Grid cell that inflates the gallery item layout into itself and implements Checkable, so a
 * GridView in multiple-choice mode can mark it. The checked state is shown only by the check
 * icon's visibility.
 */
package com.quasavo.gallerymanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quasavo.pocketdrone.R;

public class GalleryItemView extends RelativeLayout implements Checkable {

    private boolean checked;
    private ImageView checkImage;

    public GalleryItemView(Context context) {
        // Delegates to the three-argument constructor with no attributes and style 0.
        this(context, null, 0);
    }

    public GalleryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.gallery_item, this);
        checkImage = (ImageView) findViewById(R.id.image_check);
        checked = false;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            checkImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, so the cell does not shift when it
            // is toggled.
            checkImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
