/*
 * Shows one image from a list of URLs as a pager page, loading it with Universal Image Loader into
 * an ImageView wrapped by a PhotoViewAttacher. newInstance stores the lists, position and
 * attacherIndex in the fragment arguments; onCreate copies them into fields; onCreateView builds
 * the views and sets zoom and tap behaviour from attacherIndex; onActivityCreated then loads
 * fileList at position. The progress bar is visible while loading and hidden afterwards, and the
 * attacher is refreshed when loading completes or fails.
 */
package com.taltador.android.qis.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.taltador.android.qis.R;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends Fragment {
	/**
	 * URLs for the image shown on this page; fullfileList and descList are only passed on when the
	 * image pager is opened.
	 */
	public ArrayList<String> fileList = null;
	public ArrayList<String> fullfileList = null;
	public ArrayList<String> descList = null;
	public int position;
	/**
	 * attacherIndex =0 ico /bsb.imagePager
	 * attacherIndex =1 img/bsb.imagePager
	 * attacherIndex =2 ico/bsb.ShowBigImage
	 */
	public int attacherIndex;  //默认为0

	public static ImageDetailFragment newInstance(
			ArrayList<String> fileList,
			ArrayList<String> fullfileList,
			ArrayList<String> descList,
			int position,
			int attacherIndex) {
		// Passing the values through arguments lets the framework give them back when it recreates
		// the fragment.
		final ImageDetailFragment f = new ImageDetailFragment();

		final Bundle args = new Bundle();
		args.putStringArrayList("fileList", fileList);
		args.putStringArrayList("fullfileList", fullfileList);
		args.putStringArrayList("descList", descList);
		args.putInt("position", position);
		args.putInt("attacherIndex", attacherIndex);

		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			fileList = getArguments().getStringArrayList("fileList");
			fullfileList = getArguments().getStringArrayList("fullfileList");
			descList = getArguments().getStringArrayList("descList");
			position = getArguments().getInt("position");
			attacherIndex = getArguments().getInt("attacherIndex");
		}
	}

	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;

	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment,
				container, false);

		mImageView = (ImageView) v.findViewById(R.id.image);
		mAttacher = new PhotoViewAttacher(mImageView);
		// 0 gives a fixed image with no tap action; 2 gives a fixed image whose click opens the
		// image pager at the same position with fullfileList; any other value, such as 1, makes
		// the image zoomable and installs a photo-tap handler.
		if (attacherIndex == 0) {
			//!= null ico
			mAttacher.setZoomable(false);
		} else if (attacherIndex == 2) {
			//图片详情放大的时候
			mAttacher.setZoomable(false);
			mImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ResourceNavigator.gotoImagePagerActivity(position,
							fullfileList, descList);
				}
			});
		} else {

			mAttacher.setZoomable(true);
			mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					//1、点击图标放大
					//2、点击图片方法退出
					if (attacherIndex == 0) {

					} else if (1 == attacherIndex) {
						getActivity().finish();
					} else if (2 == attacherIndex) {
						ResourceNavigator.gotoImagePagerActivity(position,
								fullfileList, descList);
					}

				}
			});

		}
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		display(true);
	}

	/**
	 * fileList must be non-null and position must lie within it, or get throws; fileList is null
	 * when the fragment was created without arguments.
	 */
	private void display(boolean isFirst) {
		final String imgUrl;
		imgUrl = fileList.get(position);

		ImageLoader.getInstance().displayImage(imgUrl, mImageView,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						String message = null;
						// Turns the failure type into toast text; message stays null for any type
						// not listed here.
						switch (failReason.getType()) {
						case IO_ERROR:
							message = "download error";
							break;
						case DECODING_ERROR:
							message = "images can't be displayed";
							break;
						case NETWORK_DENIED:
							message = "network error";
							break;
						case OUT_OF_MEMORY:
							message = "the image is too large";
							break;
						case UNKNOWN:
							message = "unknown error";
							break;
						}
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

						progressBar.setVisibility(View.GONE);
						// update makes the attacher recompute its display for the ImageView's
						// current drawable.
						mAttacher.update();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						mAttacher.update();
					}
				});

	}
}
