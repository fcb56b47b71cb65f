/*
 * RecyclerView adapter that lists recording folders as classRtspFolder items held by
 * ParentAdapter. Each row shows a date and a count. Tapping a row highlights it and sends message
 * 100 with the folder name, and the row's delete button sends message 200 with the name, both
 * through Utils.SendMessage.
 */
package kr.co.tordevex.myphonecctv.server;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.tordevex.myphonecctv.ParentAdapter;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/***************************************************************************************************
 * 녹화 폴더 리스트
 ***************************************************************************************************/
public class RecordPlayerFolderListAdapter extends ParentAdapter {

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_count;
        TextView tv_date;
        Button btn_delete;
        LinearLayout ll_folder;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_count        = itemView.findViewById(R.id.tv_count);
            tv_date         = itemView.findViewById(R.id.tv_date);
            btn_delete      = itemView.findViewById(R.id.btn_delete);
            ll_folder       = itemView.findViewById(R.id.ll_folder);
        }
    }

    /**
     * Position of the highlighted row. It starts at 0, so the first row stays highlighted until
     * another row is tapped, and resetRowIndex returns the highlight to it.
     */
    private int m_rowindex = 0;

    public <T> RecordPlayerFolderListAdapter(T host) {
        super(host);
    }

    @Override
    public int getItemCount() {
        return contentSize();
    }

    public void resetRowIndex() {
        this.m_rowindex = 0;
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(createContentView(parent, viewType, R.layout.server_recordplayer_folder));

        // Listeners are attached once per holder and read the item from the view tag set in
        // onBindViewHolder, so a recycled row acts on whatever item it currently shows.
        holder.btn_delete.setOnClickListener((view) -> {
            classRtspFolder item = (classRtspFolder)view.getTag();
            if(item!=null) {
                Utils.SendMessage(200, 0, 0, item.name);
            }
        });

        holder.ll_folder.setOnClickListener((view) -> {
            // Redrawing every row moves the highlight. If the holder has no position yet,
            // getBindingAdapterPosition returns NO_POSITION (-1), and no row matches it.
            m_rowindex = holder.getBindingAdapterPosition();
            notifyDataSetChanged();

            classRtspFolder item = (classRtspFolder)view.getTag();
            if(item!=null) {
                Utils.SendMessage(100, 0, 0, item.name);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ViewHolder vh = null;
        if (holder instanceof ViewHolder) {
            vh = (ViewHolder)holder;
        }
        if(vh!=null){
            try {
                // A bind error is swallowed, and the row keeps whatever it showed before.
                classRtspFolder item = (classRtspFolder)contentItem(position);
                if (item != null) {
                    vh.tv_date.setText(item.date);
                    vh.tv_count.setText(item.count);

                    vh.btn_delete.setTag(item);
                    vh.ll_folder.setTag(item);

                    // Both branches set a color because recycled views keep the background of the
                    // row they last showed.
                    if (m_rowindex == position) {
                        vh.ll_folder.setBackgroundColor(0xfffff0f5);
                    } else {
                        vh.ll_folder.setBackgroundColor(0xffffffff);
                    }
                }
            }
            catch (Exception ignored) {

            }
        }

    }


}
