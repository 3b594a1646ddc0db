/*
 * Clickable horizontal button that shows an icon and an optional label side by side, built from
 * one set of XML attributes. android:src feeds the image, the custom imageSize sets its square
 * edge, and the whole attribute set is also handed to the label, which stays hidden when no
 * android:text is given.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvatix.ifx.R;

public class ImageButtonEx extends LinearLayout {
	final TextViewEx text;
	final ImageView image;

	public ImageButtonEx (Context context, AttributeSet attrs) {
		super (context, attrs);

		setClickable (true);
		setOrientation (HORIZONTAL);

		image = new ImageView (context);
		// The label gets the same attrs, so text attributes declared on this button style the
		// TextViewEx.
		text = new TextViewEx (context, attrs);

		TypedArray a = getContext ().obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
		// The src drawable must be a BitmapDrawable or the cast throws; an absent src yields null
		// and an empty image.
		BitmapDrawable drawable = (BitmapDrawable)a.getDrawable (0);
		a.recycle();

		a = getContext ().obtainStyledAttributes (attrs, R.styleable.ImageButtonEx);
		// Without imageSize, the icon edge matches the label's text size, e.g. 14sp text gives an
		// icon of that many pixels.
		float size = a.getDimension (R.styleable.ImageButtonEx_imageSize, text.getTextSize ());
		a.recycle();

		image.setImageDrawable (drawable);
		LinearLayout.LayoutParams layoutImg = new LinearLayout.LayoutParams ((int)size, (int)size);
		layoutImg.gravity = Gravity.CENTER_VERTICAL;
		image.setLayoutParams (layoutImg);
		image.setScaleType (ImageView.ScaleType.FIT_CENTER);

		// Lets the clickable layout's pressed and selected state show on the label.
		text.setDuplicateParentStateEnabled (true);
		LayoutParams layoutText = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutText.setMargins (0, 0, 0, 0);
		layoutText.gravity = Gravity.CENTER_VERTICAL;
		text.setBackgroundColor (getResources().getColor(android.R.color.transparent));
		addView (image);
		addView (text, layoutText);
		a = getContext ().obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
		// The label is hidden when the XML gives no android:text, so the icon stands alone without
		// a gap.
		if (a == null || a.length() == 0 || TextUtils.isEmpty (a.getString (0))) {
			text.setVisibility (View.GONE);
		}
		a.recycle ();
	}

	public void setText (String text) {
		this.text.setText (text);
		// Empty or null text hides the label and non-empty text shows it again.
		this.text.setVisibility (TextUtils.isEmpty (text) ? View.GONE : View.VISIBLE);
	}
	public void setText (int textID) {
		setText (getContext ().getString (textID));
	}
	@SuppressWarnings ("deprecation")
	public void setImage (int img) {
		image.setImageDrawable (getContext ().getResources ().getDrawable (img));
	}
}
