/*
 * Backs a grid of puzzle images, built from the default images in the "game_images" asset folder
 * followed by the user's images in the local "images" directory. Each cell shows a Glide
 * thumbnail, the saved progress as a bar and as text, and, in delete mode, a checkbox. One shared
 * touch listener finds the touched item through the view tag. It then either toggles that item's
 * selection or reports it as the chosen image. Counts and choices reach the activity through a
 * JigsawReceiver under result codes 1 (user image count), 2 (selected-for-delete count) and 3
 * (chosen image). fileLoadPercent copies saved progress onto the items.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.R;

public class JigsawMainAdapter extends BaseAdapter {
	/**
	 * Default items come first, then user files, in directory listing order; positions in the grid
	 * are indexes into this list.
	 */
	private final List<clsMainFileData> m_imageFiles = new ArrayList<>();
	/**
	 * Thumbnails are center-cropped and never written to Glide's disk cache.
	 */
	private final RequestOptions m_options = new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE);
	/**
	 * Shared by every cell; it holds no per-item state and reads the item from the touched view's
	 * tag.
	 */
	private final ImageTouchListener mImageTouchListener;
	/**
	 * When set, checkboxes are shown and taps toggle selection instead of choosing an image.
	 */
	private boolean m_isDelMode;

	private final JigsawReceiver m_jigsawReceiver;

	public JigsawMainAdapter(final @NonNull JigsawMainActivity activity) {
		mImageTouchListener = new ImageTouchListener(this);
		// The adapter calls onReceiveResult directly rather than send, so the activity callback
		// runs at once on the calling thread and this handler is not involved.
		m_jigsawReceiver = new JigsawReceiver(new Handler());
		m_jigsawReceiver.setReceiver(activity);

		Context context = activity.getApplicationContext();
		try {
			String[] assetsList;
			AssetManager asm = context.getAssets();
			m_imageFiles.clear();
			assetsList = asm.list("game_images");
			if(assetsList != null) {
				for(String fileName : assetsList) {
					clsMainFileData data = new clsMainFileData(String.format("file:///android_asset/%s/%s", "game_images", fileName));
					// Default items can never be toggled by touch and are skipped when counting or
					// deleting.
					data.isDefault = true;
					m_imageFiles.add(data);
				}
			}

			String path = JigsawUtils.getLocalImagePath("images");
			File dir = new File(path);
			// listFiles returns null when the directory is missing or unreadable, which leaves
			// only the defaults.
			File[] listFiles = dir.listFiles();
			if(listFiles != null) {
				for(File file : listFiles) {
					m_imageFiles.add(new clsMainFileData(file.getName()));
				}
			}
			// The receiver is already wired to the activity, so the initial user-image count
			// arrives during construction; an exception earlier keeps the items added so far but
			// skips this report.
			sendAddImage();
		} catch(Exception ignore) {
		}
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public int getCount() {
		return m_imageFiles.size();
	}

	@Override
	public Object getItem(int position) {
		// Wraps the index, e.g. with 4 items position 6 returns item 2.
		return m_imageFiles.get(position % m_imageFiles.size());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.game_jigsaw_main_grid_adapter, parent, false);
		}

		if(convertView != null) {
			final clsMainFileData item = m_imageFiles.get(position);
			if(item != null) {
				View view = convertView.findViewById(R.id.checkbox_del);
				if(view != null) {
					// Both icon and visibility are set on every bind so a recycled view never
					// keeps another item's checkbox state.
					if(item.isSelected) {
						view.setBackgroundResource(R.drawable.vector_checkbox_checked);
					} else {
						view.setBackgroundResource(R.drawable.vector_checkbox_unchecked);
					}

					if(m_isDelMode) {
						if(item.isDefault) {
							view.setVisibility(View.GONE);
						} else {
							view.setVisibility(View.VISIBLE);
						}
					} else {
						view.setVisibility(View.GONE);
					}
				}

				final LinearProgressIndicator progress = convertView.findViewById(R.id.pi_percent);
				if(progress != null) {
					// A percent of -1 or less hides progress: zero bar, transparent track and
					// empty text.
					if(item.percent > -1.0f) {
						progress.setProgress((int)item.percent);
						progress.setTrackColor(Color.rgb(245,245,245));
					} else {
						progress.setProgress(0);
						progress.setTrackColor(Color.TRANSPARENT);
					}
				}

				TextView tvPercent = convertView.findViewById(R.id.tv_image_percent);
				if(tvPercent != null) {
					if(item.percent > -1.0f) {
						// Locale.ENGLISH keeps the dot separator, e.g. percent 50 and total 48
						// give "50.0% / 48".
						tvPercent.setText(String.format(Locale.ENGLISH, "%.1f%% / %d", item.percent, item.total));
					} else {
						tvPercent.setText("");
					}
				}

				final ShapeableImageView imageView = convertView.findViewById(R.id.shape_imageview);
				if(imageView != null) {
					// The tag is rebound on each call, so a recycled view's listener always sees
					// the item shown now.
					imageView.setTag(item);
					imageView.setOnTouchListener(mImageTouchListener);
					Glide.with(context)
							.load(JigsawUtils.getFullPathFileName(item.szFileName, "images"))
							.apply(m_options)
							.override(260, 260)
							.transition(DrawableTransitionOptions.withCrossFade())
							.placeholder(R.drawable.vector_photo_fill)
							.into(imageView);
				}
			}
		}

		return convertView;
	}

	/**
	 * Appends a user image, refreshes the grid and reports the new user-image count.
	 */
	public void addItem(final String szFileName) {
		m_imageFiles.add(new clsMainFileData(szFileName));
		notifyDataSetChanged();
		sendAddImage();
	}

	/**
	 * For each selected user image this deletes the file and its puzzle data and drops its
	 * saved-percent entries, then removes selected items from the list and reports both counts.
	 */
	public void delItem() {
		clsSavePercent savePercent = JigsawUtils.getFileLoadPercent();

		int size = savePercent.data.size();
		for(clsMainFileData data : m_imageFiles) {
			if(data.isDefault) continue;
			if(data.isSelected) {
				final File file = new File(JigsawUtils.getFullPathFileName(data.szFileName, "images"));
				if(file.exists()) {
					file.delete();
				}
				JigsawUtils.delFilePuzzle(data.szFileName);

				savePercent.data.removeIf(percent -> percent.name.equals(data.szFileName));
			}
		}

		// The size comparison shows whether any entry matched, so the percent store is written
		// only when something was removed.
		if(savePercent.data.size() != size) {
			JigsawUtils.setFileSavePercent(savePercent);
		}

		// Removes every selected item; the touch listener never selects a default, so only user
		// images leave here.
		m_imageFiles.removeIf(data -> data.isSelected);

		// sendDelImage now reports 0 and refreshes the grid; sendAddImage then reports the
		// remaining user images.
		sendDelImage();
		sendAddImage();
	}

	private static final class ImageTouchListener implements View.OnTouchListener {
		private final JigsawMainAdapter m_jigsawMainAdapter;
		public ImageTouchListener(JigsawMainAdapter adapter) {
			m_jigsawMainAdapter = adapter;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// Masking strips the pointer index bits so multi-touch actions still match the cases
			// below.
			int actionCode = action & MotionEvent.ACTION_MASK;
			switch(actionCode) {
				case MotionEvent.ACTION_DOWN:
					if(m_jigsawMainAdapter != null) {
						// No press animation in delete mode.
						if(!m_jigsawMainAdapter.m_isDelMode) {
							startScaleAnimation(v);
						}
					}
					break;

				case MotionEvent.ACTION_UP:
					v.performClick();

					// Restoring the scale is harmless when no press animation ran.
					cancelScaleAnimation(v);
					Object obj = v.getTag();
					if(obj instanceof clsMainFileData) {
						clsMainFileData data = (clsMainFileData)obj;

						if(m_jigsawMainAdapter != null) {
							if(m_jigsawMainAdapter.m_isDelMode) {
								if(data.isDefault) break;
								data.isSelected = !data.isSelected;
								// Also refreshes the grid so the checkbox icon follows the new
								// state.
								m_jigsawMainAdapter.sendDelImage();
							} else {
								// Percent is truncated to an int, e.g. 37.9 is sent as 37.
								m_jigsawMainAdapter.sendSelectImage(data.szFileName, (int)data.percent, data.override);
							}
						}
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					cancelScaleAnimation(v);
					break;

				default:
					break;
			}
			// Consuming every event keeps the rest of the gesture, including UP, coming to this
			// listener.
			return true;
		}

		/**
		 * Shrinks the cell to 80% over 150 ms as press feedback; cancelScaleAnimation animates
		 * back to full size.
		 */
		private void startScaleAnimation(final View view) {
			ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f);
			ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f);
			scaleDownX.setDuration(150);
			scaleDownY.setDuration(150);
			scaleDownX.start();
			scaleDownY.start();
		}

		private void cancelScaleAnimation(final View view) {
			ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f);
			ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f);
			scaleDownX.setDuration(150);
			scaleDownY.setDuration(150);
			scaleDownX.start();
			scaleDownY.start();
		}
	}

	/**
	 * Leaving delete mode clears every selection so the next delete session starts empty.
	 */
	public void setSelectImageDelete(boolean isDel) {
		m_isDelMode = isDel;
		if(!m_isDelMode) {
			m_imageFiles.forEach(data -> data.isSelected = false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Counts user images only, ignoring defaults.
	 */
	private int getAddCount() {
		int count = 0;
		for(clsMainFileData data : m_imageFiles) {
			if(data.isDefault) continue;
			count++;
		}
		return count;
	}

	private int getDelCount() {
		int count = 0;
		for(clsMainFileData data : m_imageFiles) {
			if(data.isDefault) continue;
			if(data.isSelected) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Result code 1 carries the user-image count under "sendAddImage".
	 */
	public void sendAddImage() {
		Bundle bundle = new Bundle();
		bundle.putInt("sendAddImage", getAddCount());
		if(m_jigsawReceiver != null) {
			m_jigsawReceiver.onReceiveResult(1, bundle);
		}
	}

	/**
	 * Result code 2 carries the selected count under "sendDelImage", then refreshes the grid.
	 */
	public void sendDelImage() {
		Bundle bundle = new Bundle();
		bundle.putInt("sendDelImage", getDelCount());
		if(m_jigsawReceiver != null) {
			m_jigsawReceiver.onReceiveResult(2, bundle);
		}
		notifyDataSetChanged();
	}

	/**
	 * Result code 3 carries the file name as stored, truncated percent and override value.
	 */
	public void sendSelectImage(final String szFileName, final int percent, int override) {
		Bundle bundle = new Bundle();
		bundle.putString("sendSelectImage", szFileName);
		bundle.putInt("percent", percent);
		bundle.putInt("imageOverride", override);
		if(m_jigsawReceiver != null) {
			m_jigsawReceiver.onReceiveResult(3, bundle);
		}
	}

	@SuppressLint("CheckResult")
	public void fileLoadPercent() {
		// Item fields are written on the main thread, where the list is added to and deleted from,
		// and the grid refreshes afterwards. Each saved entry updates the first item with the same
		// file name.
		// Errors are ignored, and the result is always 0.
		Single<Integer> task = Single.fromCallable(() -> {
			Integer result = 0;
			try {

				clsSavePercent percent = JigsawUtils.getFileLoadPercent();
				for(PuzzlePercent saveItem : percent.data) {
					for(clsMainFileData data : m_imageFiles) {
						if(saveItem.name.equals(data.szFileName)) {
							data.percent = saveItem.percent;
							data.total = saveItem.total;
							data.override = saveItem.override;
							break;
						}
					}
				}
			} catch(Throwable ignore) {
			}
			return result;
		});
		task.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSingleObserver<Integer>() {
			@Override
			public void onSuccess(Integer i) {
				// Refreshes the grid so copied progress appears in the cells.
				notifyDataSetChanged();
			}

			@Override
			public void onError(Throwable e) {

			}
		});
	}
}
