/*
 * Shows the image URIs passed in the starting intent as full-screen pages you can swipe, one
 * fragment per URI, opening at the requested index. The top bar with back and share buttons is
 * drawn by the layout. It appears at start and on each confirmed single tap, then hides after a
 * fixed delay. A Timer runs that delay and posts the hide back to the UI thread. Every show
 * cancels the previous Timer, so the delay restarts. Sharing copies the current page's file to a
 * fixed external-storage path and sends it. The bar's visibility is kept across recreation.
 */
package mobi.evraren.guideu.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.adapter.FullScreenImageAdapter;
import mobi.evraren.guideu.fragment.FullScreenImageFragment;
import mobi.evraren.guideu.util.Util;

public class FullScreenImageActivity extends BaseActivity {
	public static final String EXTRA_IMAGE_URIS = "com.obvara.touristroutes.EXTRA_IMAGE_URIS";
	public static final String EXTRA_SELECTION_INDEX = "com.obvara.touristroutes.EXTRA_SELECTION_INDEX";
	
	/**
	 * Milliseconds the bar stays up after the latest showActionBar call before sliding out.
	 */
	private static final long ACTIONBAR_VISIBLE_DURATION = 3000L;
	private static final long TRANSLATE_ANIMATION_DURATION = 500L; 
	
	private static final String STATE_ACTIONBAR_VISIBILITY = "com.obvara.touristroutes.STATE_ACTIONBAR_VISIBILITY";
	
	/**
	 * Indexed like the pager's pages, so shareImage can map the current item back to its URI.
	 */
	private ArrayList<String> uris;
	
	/**
	 * Holds the pending hide; replaced on every show and cancelled in onDestroy.
	 */
	private Timer timer;
	
	private View myActionBar;
	private FullScreenImageAdapter adapter;
	private ViewPager pager;
	/**
	 * Only the confirmed single tap has an effect. Because it fires only once a double tap is
	 * ruled out, a double tap does not show the bar.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			showActionBar();
			return super.onSingleTapConfirmed(e);
		}
	});
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fullscreen_image_activity_layout);
		
		// The library's action bar is hidden; the layout's own rlActionBar takes its place.
		getSherlock().getActionBar().hide();
		
		myActionBar = findViewById(R.id.rlActionBar);
		
		Bundle extras = getIntent().getExtras();
		if (extras == null
				|| !extras.containsKey(EXTRA_SELECTION_INDEX)
				|| !extras.containsKey(EXTRA_IMAGE_URIS)) {
			finish();
		}
		else {
			int selected = extras.getInt(EXTRA_SELECTION_INDEX); 
			uris = (ArrayList<String>) extras.getSerializable(EXTRA_IMAGE_URIS);
			if (uris == null || uris.size() == 0) {
				finish();
			}
			else {
				ArrayList<Fragment> fragments = new ArrayList<Fragment>();
				for (String uri : uris) {
					fragments.add(FullScreenImageFragment.getNewInstance(uri));
				}
				
				pager =  (ViewPager) findViewById(R.id.viewpager_fullscreen);
				adapter = new FullScreenImageAdapter(getSupportFragmentManager(), fragments);
				pager.setAdapter(adapter);
				
				// Page 0 is already the pager's default, so only indexes 1 to size-1 are applied.
				// For example, selected=5 with 3 URIs opens page 0.
				if (selected > 0 && selected < fragments.size()) {
					pager.setCurrentItem(selected);
				}
				
				final ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
				ivBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				final View parent = (View) ivBack.getParent();
				// Widen the back button's touch area to the right once it has been laid out
				parent.post(new Runnable() {
					@Override
					public void run() {
						Rect r = new Rect();
						ivBack.getHitRect(r);
						// Adds three widths to the right edge: a hit rect from 0 to 40 becomes 0
						// to 160.
						r.right += (r.right - r.left) * 3;
						parent.setTouchDelegate(new TouchDelegate(r, ivBack));
					}
				});
				
				ImageView bShare = (ImageView) findViewById(R.id.bShare);
				bShare.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						// Failures while copying or launching the share, such as no app handling
						// ACTION_SEND, end in a toast instead of a crash.
						try {
							shareImage();
						} catch (Exception e) {
							Toast.makeText(
								FullScreenImageActivity.this,
								getString(R.string.err_unable_to_share), Toast.LENGTH_LONG)
							.show();
							e.printStackTrace();
						}
						
					}
				});
				
				pager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// When the detector does not consume an event, false is returned and the
						// pager still handles it, so swiping keeps working.
						return gestureDetector.onTouchEvent(event);
					}
				});
			}
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// On first creation, or if the bar was visible when state was saved, it is shown with a
		// fresh delay. Otherwise it keeps the visibility it is inflated with.
		if (savedInstanceState == null || savedInstanceState.getBoolean(STATE_ACTIONBAR_VISIBILITY)) { 
			showActionBar();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(STATE_ACTIONBAR_VISIBILITY, myActionBar.getVisibility() == View.VISIBLE);
	};
	
	@SuppressLint("NewApi")
	private void showActionBar() {
		// A tap during the slide-out stops it without its end listener, which would hide the bar.
		Animation running = myActionBar.getAnimation();
		if (running != null) {
			running.setAnimationListener(null);
			myActionBar.clearAnimation();
		}
		// getX/getY need Honeycomb. The slide runs from one bar height above the current Y down to
		// it, and only when the bar is hidden, so a tap on a visible bar just restarts the delay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& myActionBar.getVisibility() == View.INVISIBLE) {
			
			TranslateAnimation animation = new TranslateAnimation(
					myActionBar.getX(), myActionBar.getX(),
					(myActionBar.getY() - myActionBar.getHeight()), myActionBar.getY());
			animation.setDuration(TRANSLATE_ANIMATION_DURATION);
			myActionBar.startAnimation(animation);
		}
		
		myActionBar.setVisibility(View.VISIBLE);
		// Stops the older schedule so only the most recent show decides when the bar hides.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, and views may only be touched on the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							TranslateAnimation animation = new TranslateAnimation(
								myActionBar.getX(), myActionBar.getX(),
								myActionBar.getY(), (myActionBar.getY() - myActionBar.getHeight()));
							// INVISIBLE is set only at the end, so the bar stays drawn while
							// sliding out.
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								
								@Override
								public void onAnimationRepeat(Animation animation) {}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									myActionBar.setVisibility(View.INVISIBLE);
								}
							});
							animation.setDuration(TRANSLATE_ANIMATION_DURATION);
							myActionBar.startAnimation(animation);
						}
						else {
							myActionBar.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}, ACTIONBAR_VISIBLE_DURATION);
	}

	@Override
	protected void onDestroy() {
		// the pending hide would run on a destroyed screen
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void shareImage() throws Exception {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		
		File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Guideu");
		if (!temp.exists()) {
			temp.mkdirs();
		}
		File temp1 = new File(temp.getAbsolutePath() + File.separator + "guideu.jpg");
		Util.copyFile(new File(Uri.parse(uris.get(pager.getCurrentItem())).getPath()), temp1);
		
		sharingIntent.setType("image/jpeg");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp1));
		startActivity(sharingIntent);
		
	}
	
}
