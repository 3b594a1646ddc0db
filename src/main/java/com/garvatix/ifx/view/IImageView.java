/*
 * View contract that adds showing an image by drawable resource id to IView's enabled toggle.
 */
package com.garvatix.ifx.view;

public interface IImageView extends IView {
	void setImageResource(int id);
}
