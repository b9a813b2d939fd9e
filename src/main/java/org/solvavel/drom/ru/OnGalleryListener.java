/*
 * Callback that a screen implements to have the photo gallery shown.
 */
package org.solvavel.drom.ru;

/**
 * Opens the photo gallery at the given index of the image URLs, under the given title.
 */
public interface OnGalleryListener {
	public void onGalleryRequested(int index, String[] images, String title);
}
