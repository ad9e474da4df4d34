/*
 * Makes the views of an advert pager for an Activity: a full-size image page per bitmap, a dot per
 * page, and a wrapper that sizes each dot. Every page reads the same mPageImageUrl when tapped.
 * The caller must therefore call setPageImageUrl each time the shown page changes, or a tap opens
 * a stale link. setCircleImageLayout and setPageIndex have empty bodies.
 */
package com.valrotec.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mimi6141.R;

/**
 * Builds the pages and dots of an advert slideshow. A tap on a page opens the link of the page
 * shown.
 */
public class SlideImageLayout {
	private Activity mActivity;
	/**
	 * Shared by every page built here; while it is null or empty, taps do nothing.
	 */
	private String mPageImageUrl;

	public SlideImageLayout(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The dots are made one at a time by getCircleImageLayout, so there is nothing to prepare.
	 */
	public void setCircleImageLayout(int count) {
	}

	public View getSlideImageLayout(Bitmap bitmap) {
		ImageView _ImageView = new ImageView(mActivity);
		_ImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// FIT_XY stretches the bitmap to fill the page and does not keep its aspect ratio.
		_ImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		_ImageView.setImageBitmap(bitmap);
		_ImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link is read when the tap happens, not when the page is built.
				if (mPageImageUrl != null && mPageImageUrl.length() > 0) {
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mPageImageUrl)));
				}
			}
		});
		return _ImageView;
	}

	public ImageView getCircleImageLayout(int index) {
		ImageView _ImageView = new ImageView(mActivity);
		// Only dot 0 starts as selected, matching the pager's first page; moving the selection
		// later is left to the caller.
		_ImageView.setBackgroundResource(index == 0 ? R.drawable.dot_selected : R.drawable.dot_none);
		return _ImageView;
	}

	/**
	 * Wraps a dot to width x height dp, with half a dot's width of space on each side.
	 */
	public LinearLayout getLinearLayout(View view, int width, int height) {
		float _Density = mActivity.getResources().getDisplayMetrics().density;
		// Sizes are in dp and cast down to whole pixels: width 5 at density 1.5 gives 7.5, which
		// becomes 7 px, and each margin of 3.75 becomes 3 px.
		LinearLayout.LayoutParams _Params = new LinearLayout.LayoutParams((int) (width * _Density), (int) (height * _Density));
		// With width 8 at density 2.0 the dot is 16 px wide with 8 px on each side, so
		// neighbouring dots sit 16 px apart.
		_Params.setMargins((int) (width * _Density / 2), 0, (int) (width * _Density / 2), 0);
		LinearLayout _Layout = new LinearLayout(mActivity);
		// The params go on the dot, so the wrapper keeps default layout params until the caller
		// adds it to a parent.
		_Layout.addView(view, _Params);
		return _Layout;
	}

	/**
	 * The shown page's link comes through setPageImageUrl, so the index itself is not needed.
	 */
	public void setPageIndex(int index) {
	}

	/**
	 * The link of the page now shown.
	 */
	public void setPageImageUrl(String url) {
		mPageImageUrl = url;
	}
}
