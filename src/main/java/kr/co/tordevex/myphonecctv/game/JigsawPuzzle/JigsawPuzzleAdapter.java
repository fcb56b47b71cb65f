/*
 * Holds the puzzle pieces shown in the piece tray list. initData resizes each piece's drawable and
 * keeps only pieces flagged isItemBox. Insertion and moves use list indexes clamped to 0..count.
 * Lookup and removal match each piece's own position field instead.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class JigsawPuzzleAdapter extends RecyclerView.Adapter<JigsawPuzzleAdapter.PuzzleViewHolder> {
	private final List<clsPuzzleItem> m_listPuzzleItem = new ArrayList<>();

	/**
	 * Every item in the given list gets its drawable replaced by the resized one, including items
	 * that are not kept.
	 */
	public void initData(final Context context, final List<clsPuzzleItem> list) {
		m_listPuzzleItem.clear();

		if(list != null) {
			int widthPx = Utils.getDpToPixel(80);
			for(final clsPuzzleItem item : list) {
				item.drawableItem = JigsawUtils.resizeDrawable(context, item.drawableItem, widthPx);
				if(item.isItemBox) {
					m_listPuzzleItem.add(item);
				}
			}
		}
	}

	@NonNull
	@Override
	public PuzzleViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_jigsaw_puzzle_adapter, parent, false);
		return new PuzzleViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull final PuzzleViewHolder holder, final int position) {
		if(holder.m_iv_puzzle_item != null) {
			holder.m_iv_puzzle_item.setImageDrawable(m_listPuzzleItem.get(position).drawableItem);
		}
	}

	@Override
	public int getItemCount() {
		return m_listPuzzleItem.size();
	}

	public List<clsPuzzleItem> getAdapterItems() {
		return m_listPuzzleItem;
	}

	public int getLimitItemPosition(int position) {
		// Clamps to 0..count inclusive, e.g. with 5 items -3 gives 0 and 9 gives 5; 5 is valid for
		// insertion but not as a swap target.
		return Math.min(Math.max(0, position), getItemCount());
	}

	/**
	 * Compares the item's position field, not its index in this list.
	 */
	public boolean isContainsItem(int position) {
		for(clsPuzzleItem item : m_listPuzzleItem) {
			if(item.position == position) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An out-of-range position is clamped, e.g. with 3 items position 10 appends at index 3.
	 */
	public void addItem(int position, clsPuzzleItem item) {
		position = getLimitItemPosition(position);
		m_listPuzzleItem.add(position, item);
		notifyDataSetChanged();
	}

	public void removeItem(int position) {
		try {
			for(clsPuzzleItem item : m_listPuzzleItem) {
				if(item.position == position) {
					// Only the first match is removed, and the loop breaks right away because
					// continuing over the modified list would throw
					// ConcurrentModificationException.
					m_listPuzzleItem.remove(item);
					notifyDataSetChanged();
					break;
				}
			}
		} catch(Exception ignore) {
		}
	}

	/**
	 * With 5 items, moving 1 to 3 swaps them and returns 3, while moving 1 to 8 clamps to 5, swaps
	 * nothing and returns 1.
	 */
	public int moveFromTo(int from, int to) {
		int resultPos = getLimitItemPosition(to);

		if(resultPos < m_listPuzzleItem.size()) {
			Collections.swap(m_listPuzzleItem, from, resultPos);
			notifyItemMoved(from, resultPos);
		} else {
			resultPos = from;
		}

		return resultPos;
	}

	public static class PuzzleViewHolder extends RecyclerView.ViewHolder {
		private final ImageView m_iv_puzzle_item;

		public PuzzleViewHolder(@NonNull final View itemView) {
			super(itemView);
			m_iv_puzzle_item = itemView.findViewById(R.id.iv_puzzle_item);
		}
	}

}
