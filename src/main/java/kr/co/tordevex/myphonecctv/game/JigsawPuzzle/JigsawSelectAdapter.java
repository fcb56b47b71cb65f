/*
 * Lists the puzzle piece counts a player can pick from, one 100 dp cell per count. Each cell is
 * built in code as a centered bold white number over a jigsaw background. An empty or null list
 * falls back to the single choice 36.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class JigsawSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final List<Integer> m_piece_items;

	/**
	 * A non-empty list is stored as given, not copied, so later changes to it show after a
	 * refresh.
	 */
	public JigsawSelectAdapter(List<Integer> piece_items) {
		if(piece_items != null && piece_items.size() > 0) {
			m_piece_items = piece_items;
		} else {
			m_piece_items = new ArrayList<>();
			m_piece_items.add(36);
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		// Cells are built in code rather than inflated, so the holder finds its text view by child
		// index.
		LinearLayout linearLayout = new LinearLayout(context);
		int size = Utils.getDpToPixel(100);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setBackgroundResource(R.drawable.vector_jigsaw_puzzle);

		TextView textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextColor(Color.WHITE);
		linearLayout.addView(textView);
		return new ItemViewHolder(linearLayout);
	}

	@Override
	public int getItemCount() {
		return m_piece_items.size();
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
		if(itemViewHolder.tv_puzzle_total != null) {
			// Uses the default locale, so digits follow the device's formatting.
			itemViewHolder.tv_puzzle_total.setText(String.format("%d", m_piece_items.get(position)));
		}
	}

	private static class ItemViewHolder extends RecyclerView.ViewHolder {
		private final TextView tv_puzzle_total;
		public ItemViewHolder(@NonNull View itemView) {
			super(itemView);
			// The text view is the first and only child added in onCreateViewHolder.
			tv_puzzle_total = (TextView)((ViewGroup)itemView).getChildAt(0);
		}
	}
}
