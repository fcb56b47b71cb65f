/*
 * A RecyclerView adapter that shows each saved entry's number, name and URL, with delete, modify
 * and play buttons. onBindViewHolder stores the row's classRtspData in each button's tag. The
 * click listeners, set once per holder, read that tag and send the entry with code 2, 3 or 1
 * through Utils.SendMessageDialog. RtspPlayerSettings handles those codes in rxHandleMessage.
 */
package kr.co.tordevex.myphonecctv.server;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import kr.co.tordevex.myphonecctv.ParentAdapter;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class RtspPlayerSettingsListAdapter extends ParentAdapter {

    /**
     * Accepts any list type, but onBindViewHolder casts each item to classRtspData.
     */
    public <T> RtspPlayerSettingsListAdapter(T list) {
        super(list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The listeners read the entry from the tag at click time. This way a recycled holder acts
        // on whichever row it is bound to now.
        View view = createContentView(viewGroup, viewType, R.layout.server_rtspplayer_settings_data);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.btn_delete.setOnClickListener(_view -> {
            classRtspData rtspData = (classRtspData)_view.getTag();
            if (rtspData != null) {
                Utils.SendMessageDialog(2,0,0, rtspData);
            }
        });
        viewHolder.btn_modify.setOnClickListener(_view -> {
            classRtspData rtspData = (classRtspData)_view.getTag();
            if (rtspData != null) {
                Utils.SendMessageDialog(3,0,0, rtspData);
            }
        });
        viewHolder.btn_play.setOnClickListener(_view -> {
            classRtspData rtspData = (classRtspData)_view.getTag();
            if (rtspData != null) {
                // Stamping the date here lets this entry sort first the next time the list is
                // loaded.
                rtspData.date = ServerUtils.getDateTime();
                Utils.SendMessageDialog(1,0,0, rtspData);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are skipped. Exceptions are ignored, so a failed bind can
        // leave a recycled row showing old text.
        ViewHolder viewHolder = holder instanceof ViewHolder ? (ViewHolder)holder : null;
        if (viewHolder != null) {
            try {
                classRtspData rtspData = (classRtspData)contentItem(position);
                if (rtspData != null) {

                    // For example, nNo 3 shows as "no.3".
                    String szNo = String.format(Locale.KOREA, "no.%s", rtspData.nNo);
                    viewHolder.tv_no.setText(szNo);
                    viewHolder.tv_name.setText(rtspData.name);
                    viewHolder.tv_url.setText(rtspData.url);
                    viewHolder.btn_delete.setTag(rtspData);
                    viewHolder.btn_modify.setTag(rtspData);
                    viewHolder.btn_play.setTag(rtspData);
                }
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public int getItemCount() {
        return contentSize();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_no;
        TextView tv_name;
        TextView tv_url;
        Button btn_delete;
        Button btn_modify;
        Button btn_play;

        public ViewHolder(View _view) {
            super(_view);
            tv_no = _view.findViewById(R.id.tv_no);
            tv_name = _view.findViewById(R.id.tv_name);
            tv_url = _view.findViewById(R.id.tv_url);
            btn_delete = _view.findViewById(R.id.btn_delete);
            btn_modify = _view.findViewById(R.id.btn_modify);
            btn_play = _view.findViewById(R.id.btn_play);
        }
    }
}
