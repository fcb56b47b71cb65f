package kr.co.tordevex.myphonecctv.utilsmy.color;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * One round swatch per colour. A tap selects that colour only; the selected swatch gets a dark
 * ring. The selection is kept in the ColorPalette items themselves.
 */
public class ColorViewAdapter extends RecyclerView.Adapter<ColorViewAdapter.ColorViewHolder> {
    private final ArrayList<ColorPalette> m_listColor;

    public ColorViewAdapter(ArrayList<ColorPalette> listColor) {
        m_listColor = listColor != null ? listColor : new ArrayList<>();
    }

    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = new View(parent.getContext());
        int size = Utils.getDpToPixel(40);
        int margin = Utils.getDpToPixel(4);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        ColorPalette item = m_listColor.get(position);

        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(item.color);
        // A thin grey rim keeps white and pale swatches visible; the selected one gets a thick
        // dark ring.
        if (item.isSelected)
            swatch.setStroke(Utils.getDpToPixel(4), Color.DKGRAY);
        else
            swatch.setStroke(Utils.getDpToPixel(1), Color.LTGRAY);
        holder.itemView.setBackground(swatch);

        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;

            for (int i = 0; i < m_listColor.size(); i++) {
                m_listColor.get(i).isSelected = (i == pos);
            }
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return m_listColor.size();
    }

    /**
     * Index of the selected colour, or -1 when none is selected.
     */
    public int getColorPosition() {
        for (int i = 0; i < m_listColor.size(); i++) {
            if (m_listColor.get(i).isSelected) return i;
        }
        return -1;
    }

    /**
     * ARGB of the selected colour, or transparent when none is selected.
     */
    public int getColorSelected() {
        int position = getColorPosition();
        return position > -1 ? m_listColor.get(position).color : Color.TRANSPARENT;
    }

    static class ColorViewHolder extends RecyclerView.ViewHolder {
        ColorViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
