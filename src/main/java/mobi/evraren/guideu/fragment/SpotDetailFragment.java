/*
 * Shows one spot: its name, its HTML description with web links made clickable, an image pager
 * with a page indicator, contact rows, and an optional audio player for the current language.
 * onCreateView reads the Spot from the arguments set by newInstance and hands the audio path to
 * setupAudioPlayer. That method prepares the fragment's single MediaPlayer and wires the play
 * button, a progress Handler and a completion listener. While audio plays, the Handler re-posts
 * itself every 500 ms. onPause pauses playback, and onDestroy releases the player and drops
 * pending progress messages.
 */
package mobi.evraren.guideu.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.adapter.ImagePagerAdapter;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.util.Util;

public class SpotDetailFragment extends BaseFragment implements ImagePagerAdapter.OnImageClickedListener {

	private static final String ARG_SPOT = "mobi.evraren.guideu.fragment.ARG_SPOT";
	private static final String ARG_OPEN_NEW_MAP_ACTIVITY_WHEN_PRESSING_ON_ADDRESS = "mobi.evraren.guideu.fragment.ARG_OPEN_NEW_MAP_ACTIVITY_WHEN_PRESSING_ON_ADDRESS";
	private static final int MSG_UPDATE_PROGRESS = 2;

	private Spot spot;
	/**
	 * One player per fragment instance, created with the fragment and released only in onDestroy,
	 * so it outlives any recreation of the view.
	 */
	private final MediaPlayer player = new MediaPlayer();
	/**
	 * Stays null until setupAudioPlayer succeeds, which is why onDestroy checks it before removing
	 * messages.
	 */
	private Handler handler = null;
	private ViewPager pager;
	/**
	 * Null for spots without playable audio; onPause checks it before resetting the icon.
	 */
	private ImageView playButtonImage = null;

	/**
	 * The arguments bundle is kept across fragment recreation, so the spot and the address flag
	 * are restored with it.
	 */
	public static SpotDetailFragment newInstance(Spot spot, boolean openMapActivityWhenPressingOnAddress) {
		SpotDetailFragment fragment = new SpotDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_SPOT, spot);
		args.putBoolean(ARG_OPEN_NEW_MAP_ACTIVITY_WHEN_PRESSING_ON_ADDRESS, openMapActivityWhenPressingOnAddress);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.spot_detail_fragment, null);

		// Read again on every view creation, so the field is set even after the fragment is
		// recreated.
		spot = (Spot) getArgumentsOrThrow().getSerializable(ARG_SPOT);

		TextView spotName = (TextView) view.findViewById(R.id.spotName);
		TextView spotInfo = (TextView) view.findViewById(R.id.spotInfo);

		pager = (ViewPager) view.findViewById(R.id.spotImage);
		pager.setAdapter(new ImagePagerAdapter(getSherlockActivity(), spot.getImageUris(), this));
		pager.setOffscreenPageLimit(1);

		// With no images, the whole image frame is hidden rather than only the indicator.
		if (spot.getImageUris().size() > 0) {
			CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
			indicator.setVisibility(View.VISIBLE);
			indicator.setViewPager(pager);
		} else {
			view.findViewById(R.id.flImagesHolder).setVisibility(View.GONE);
		}

		spotName.setText(spot.getName());

		if (!TextUtils.isEmpty(spot.getDescription())) {
			spotInfo.setText(Html.fromHtml(spot.getDescription()));
			Linkify.addLinks(spotInfo, Linkify.WEB_URLS);
		}

		LinearLayout llContactsHolder = (LinearLayout) view.findViewById(R.id.llContactsHolder);
		// The address flag falls back to false when the argument is absent.
		Util.populateContactsHolder(getSherlockActivity(), inflater, llContactsHolder, spot, getArgumentsOrThrow()
				.getBoolean(ARG_OPEN_NEW_MAP_ACTIVITY_WHEN_PRESSING_ON_ADDRESS, false));

		// Audio is chosen by the current language code; an empty or missing entry leaves the
		// player layout hidden.
		String audio = spot.getAudio(Util.getLanguageCode(getSherlockActivity()));
		if (!TextUtils.isEmpty(audio)) {
			// The player is shown only when the file opened, prepared and had its controls wired.
			if (setupAudioPlayer(view, audio)) {
				view.findViewById(R.id.audioPlayer).setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	/**
	 * Returns true once the file is prepared and the controls are bound. Any of the four caught
	 * exception types prints its stack trace and returns false, so the caller keeps the player
	 * hidden.
	 */
	private boolean setupAudioPlayer(View view, String audio) {
		try {
			// Only the path part of the URI string is used, so the audio must point to a local
			// file.
			final File file = new File(Uri.parse(audio).getPath());
			final FileInputStream is = new FileInputStream(file);
			// A view recreated for the same instance finds the player prepared already: reset
			// returns it to the idle state that setDataSource needs.
			player.reset();
			try {
				player.setDataSource(is.getFD(), 0, file.length());
				player.setDisplay(null);
				player.prepare();
			} finally {
				// The stream is closed after prepare has run, whether or not setDataSource or
				// prepare threw.
				is.close();
			}

			View playButton = view.findViewById(R.id.playButton);
			playButton.setClickable(true);
			playButtonImage = (ImageView) view.findViewById(R.id.playButtonImage);

			TextView durationTextView = (TextView) view.findViewById(R.id.durationTextView);
			durationTextView.setText(Util.getTimeString(player.getDuration()));

			final TextView timeLeftTextView = (TextView) view.findViewById(R.id.leftTextView);
			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_UPDATE_PROGRESS && player.isPlaying() && getActivity() != null) {
						// For example, at 30000 ms of 120000 ms this gives 25.0, and the bar
						// receives 25.
						double percent = ((double) player.getCurrentPosition() / (double) player.getDuration() * 100);
						progressBar.setProgress((int) percent);
						// A follow-up message is posted only while playing and attached, so
						// pausing or detaching ends the loop without an explicit cancel.
						msg = obtainMessage(MSG_UPDATE_PROGRESS);
						timeLeftTextView.setText(Util.getTimeString(player.getCurrentPosition()));
						sendMessageDelayed(msg, 500);
					}
					super.handleMessage(msg);
				}
			};

			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player.isPlaying()) {
						player.pause();
						playButtonImage.setImageResource(R.drawable.play);
					} else {
						player.start();
						playButtonImage.setImageResource(R.drawable.pause);
						// Each start sends one message, which restarts the progress loop stopped
						// by the last pause.
						handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
					}
				}
			});

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// On completion the bar is filled and the time label shows the full duration.
					progressBar.setProgress(100);
					timeLeftTextView.setText(Util.getTimeString(player.getDuration()));
					playButtonImage.setImageResource(R.drawable.play);
				}
			});
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onImageClicked(String imageUri) {
		Util.startFullscreenImageActivty(getActivity(), spot.getImageUris(), spot.getImageUriIndexByUri(imageUri));
	}

	@Override
	public void onPause() {
		if (player.isPlaying()) {
			player.pause();
			if (playButtonImage != null) {
				playButtonImage.setImageResource(R.drawable.play);
			}
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		player.release();
		if (handler != null) {
			handler.removeMessages(MSG_UPDATE_PROGRESS);
		}
		super.onDestroy();
	}
}
