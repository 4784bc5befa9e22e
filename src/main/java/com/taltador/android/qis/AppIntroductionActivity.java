/*
 * Shows introduction images from the assets folder "app" in a swipeable ViewFlow with a circle
 * indicator. onCreate wires the views, binds the adapter to the shared images list, then decodes
 * the assets on a background task. On success the decoded bitmaps are added to that list and the
 * adapter is rebuilt. The dismiss button, dismiss(View) and a completed ViewFlow switch all lead
 * to goHome, which stores a "seen" preference, opens the desktop activity and finishes. onDestroy
 * recycles the bitmaps on a background task.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.widget.CircleFlowIndicator;
import com.taltador.android.qis.widget.ViewFlow;
import com.taltador.android.qisstartup.app.Navigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.TaskFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AppIntroductionActivity extends AppActivity {

	private ViewFlow viewFlow;
	private SimpleListAdapter<Bitmap> adapter;
	/**
	 * Backs the adapter. It is filled only in the load task's success callback, and it is recycled
	 * and cleared in onDestroy.
	 */
	private List<Bitmap> images = new ArrayList<Bitmap>();
	private Button btnDismiss;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_intro);
		abortCheckVersion = true;
		// init must run before initAdapter, because initAdapter calls setAdapter on viewFlow,
		// which is still null until init looks it up.
		init();
		initAdapter();
		loadImages();
	}
	
	private void init(){
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		btnDismiss = (Button) findViewById(R.id.buttonDismiss);
		btnDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					goHome();
			}
		});
	}
	
	private void initAdapter(){
		adapter = new SimpleListAdapter<>(images, new ListViewCreator<Bitmap>() {
			@Override
			public View createView(Bitmap bitmap, View convertView, int position) {
				// Reuses a recycled row view when the ViewFlow passes one in, and inflates a new
				// row only when it does not.
				if(convertView == null){
					convertView = App.getLayoutInflater().inflate(R.layout.adapter_app_introduction , null);
				}
				ImageView ivIntroduction = (ImageView) convertView.findViewById(R.id.ivGallery);
				// Bitmaps can be recycled by onDestroy while views still exist. A recycled or null
				// bitmap is shown as an empty image instead of being drawn.
				if(bitmap != null && !bitmap.isRecycled()){
					ivIntroduction.setImageBitmap(bitmap);
				} else {
					ivIntroduction.setImageBitmap(null);
				}
				return convertView;
			}
		});
		
		viewFlow.setAdapter(adapter);
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
		// Finishing a switch in the ViewFlow ends the introduction the same way the dismiss button
		// does.
		viewFlow.setOnSwitchCompleteListener(new ViewFlow.SwitchCompleteListener()
		{
			@Override
			public void onSwitchCompleted() {
				goHome();
			}
		});
	}

	private void loadImages() {
		showProgress("Loading");
		TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
			// Decoded bitmaps collect in this task-private list so the background thread never
			// touches images, which the adapter reads. They are merged in only on success.
			private final List<Bitmap> loaded = new ArrayList<Bitmap>();

			@Override
			public void act(Object... _args) throws Exception {
				// list returns bare file names, so each one needs the "app/" prefix to be opened.
				// An empty folder yields no images and still reaches success.
				String[] list = getAssets().list("app");
				for (String path : list) {
					InputStream ios = getResources().getAssets().open("app/" +  path);
					try {
						// decodeStream returns null for data it cannot decode. That null stays in
						// the list and is shown as an empty image.
						Bitmap bit = BitmapFactory.decodeStream(ios);
						loaded.add(bit);
					} finally {
						// The stream is closed even if decoding throws. The exception then ends
						// the loop and reaches error.
						ios.close();
					}
				}
			}

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				images.addAll(loaded);
				// A new adapter is built and re-attached, along with the indicator and switch
				// listener, rather than notifying the old one.
				initAdapter();
			}

			@Override
			public void error(Exception ex, Object id) {
				// Bitmaps decoded before the failure are never added, so images stays empty.
				closeProgress();
				logError("Image load error.", ex);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// super.onDestroy runs as soon as this task is scheduled, not after the recycling
		// finishes.
		TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
			@Override
			public void act(Object... _args) throws Exception {
				for (Bitmap bit : images) {
					if (bit != null && !bit.isRecycled()) {
						bit.recycle();
					}
				}
				images.clear();
				System.gc();
			}

			@Override
			public void success(Object result, Object id) { }

			@Override
			public void error(Exception ex, Object id) { }
		});
		super.onDestroy();
	}
	
	/**
	 * The public (View) signature fits a layout android:onClick handler.
	 */
	public void dismiss(View v){
		goHome();
	}
	
	public void commitSharedPreferences(){
		
		SharedPreferences sp = getSharedPreferences(
				getString(R.string.introduction_preferences), Context.MODE_PRIVATE);
        // On API 10 and above the preferences are re-opened in multi-process mode. For example,
        // SDK 9 keeps the private instance and SDK 10 switches.
        if(Build.VERSION.SDK_INT > 9) { 
        	sp = getSharedPreferences(
    				getString(R.string.introduction_preferences), Context.MODE_MULTI_PROCESS);
        }
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(
				getString(R.string.introduction_preferences_param), true);
		// commit writes synchronously, so the flag is stored before goHome navigates away.
		editor.commit();
	}
	/**
	 * Marks the introduction as seen and goes to the desktop activity.
	 */
	private void goHome() {
		commitSharedPreferences();
		Navigator.goToDeskTopActivity(true);
		finish();
	}
	
	/**
	 * Create a intent to go to this activity.
	 * @return An {@link Intent} to go to this activity.
	 */
	public static Intent createIntent(){
		// The current activity from App is used as the intent's context.
		Intent intent = new Intent(App.getCurrentActivity(), AppIntroductionActivity.class);
		return intent;
	}
	
	
}
