/*
 * RecyclerView adapter for the recordings in one folder, each a classRtspData whose file lives at
 * <m_szFilePath>/<url>/<name>. Binding fills in the number, name, size, play time and a Glide
 * thumbnail, and tags every button with the item. Each button acts on that tag. Delete sends
 * message 2 with the item, and play sends message 1 with a Base64 JSON of the name and path. VIDEO
 * opens the file in an external player, and share passes it to Utils.AppShareMovie.
 */
package kr.co.tordevex.myphonecctv.server;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;

import kr.co.tordevex.myphonecctv.AppApplication;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.ParentAdapter;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/***************************************************************************************************
 * 녹화 리스트
 ***************************************************************************************************/
public class RecordPlayerViewListAdapter extends ParentAdapter {

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_no;
        TextView tv_name;
        TextView tv_size;
        TextView tv_time;
        Button btn_share;
        Button btn_delete;
        Button btn_modify;
        Button btn_play;

        ImageView iv_thumb;
        LinearLayout ll_attr;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_no           = itemView.findViewById(R.id.tv_no);
            tv_name         = itemView.findViewById(R.id.tv_name);
            tv_size         = itemView.findViewById(R.id.tv_size);
            tv_time         = itemView.findViewById(R.id.tv_time);

            btn_share       = itemView.findViewById(R.id.btn_share);
            btn_delete      = itemView.findViewById(R.id.btn_delete);
            btn_modify      = itemView.findViewById(R.id.btn_modify);
            btn_play        = itemView.findViewById(R.id.btn_play);

            iv_thumb        = itemView.findViewById(R.id.iv_thumb);
            ll_attr         = itemView.findViewById(R.id.ll_attr);
        }
    }

    /**
     * Thumbnails are center-cropped and are not written to Glide's disk cache.
     */
    private final RequestOptions m_options = new RequestOptions()
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.NONE);

    /**
     * Root folder, joined with item.url and item.name to build each file path.
     */
    private final String m_szFilePath;

    public <T> RecordPlayerViewListAdapter(T host, String szFilePath) {
        super(host);
        this.m_szFilePath = szFilePath;
    }

    @Override
    public int getItemCount() {
        return contentSize();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(createContentView(parent, viewType, R.layout.server_recordplayer_view));

        holder.btn_delete.setOnClickListener((view) -> {
            classRtspData item = (classRtspData) view.getTag();
            if(item!=null) {
                Utils.SendMessage(2, 0, 0, item);
            }
        });

        // The modify button is relabelled VIDEO and opens the file with ACTION_VIEW.
        holder.btn_modify.setText("VIDEO");
        holder.btn_modify.setOnClickListener((view) -> {
            classRtspData item = (classRtspData) view.getTag();
            if(item!=null) {
                ParentActivity activity = AppApplication.getCurrentActivity();
                if(activity!=null)
                {
                    try {
                        Intent intent = null;
                        // The intent carries a URI from Utils.getUriFromFile with read permission
                        // granted, so the chosen player can open the file. Any failure, including
                        // no app able to handle the intent, is shown in a snackbar.
                        String path = String.format("%s/%s/%s", m_szFilePath, item.url, item.name);
						intent = new Intent(Intent.ACTION_VIEW);

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(Utils.getUriFromFile(activity.getApplicationContext(), path), "video/*");

                        activity.startActivity(intent);
                    }
                    catch (Exception e) {
                        Utils.ShowSnackbar(e.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }
        });


        holder.btn_play.setOnClickListener((view) -> {
            classRtspData item = (classRtspData)view.getTag();
            if(item!=null) {
                String path = String.format("%s/%s/%s", m_szFilePath, item.url, item.name);
                // The payload is JSON text that is then Base64-encoded. For example, name a.mp4
                // with url d gives {"name":"a.mp4","url":"<root>/d/a.mp4"} before encoding.
                Utils.SendMessage(1, 0, 0, Utils.base64Encoding(String.format("{\"name\":\"%s\",\"url\":\"%s\"}", item.name, path)));
            }
        });

        holder.btn_share.setOnClickListener((view) -> {
            classRtspData item = (classRtspData)view.getTag();
            if(item!=null) {
                String szName = item.name;
                String szFile = String.format("%s/%s/%s", m_szFilePath, item.url, item.name);
                Utils.AppShareMovie(szName, szFile);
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
                classRtspData item = (classRtspData) contentItem(position);

                if (item != null) {
                    String szPathName = String.format("%s/%s/%s", m_szFilePath, item.url, item.name);

                    // Locale.KOREA only affects formatting, since %s prints nNo as it is.
                    vh.tv_no.setText(String.format(Locale.KOREA, "no.%s", item.nNo));
                    vh.tv_name.setText(item.name);
                    vh.tv_size.setText(item.fileSize);
                    // The duration is read from the file's metadata on every bind.
                    vh.tv_time.setText(getPlayTime(szPathName));

                    vh.ll_attr.setVisibility(View.VISIBLE);

                    if(vh.iv_thumb!=null) {
                        Glide.with(vh.iv_thumb.getContext())
                                .load(szPathName)
                                .apply(m_options)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .placeholder(R.drawable.vector_missed_video)
                                .into(vh.iv_thumb);
                    }

                    // Every button is tagged on each bind so the listeners set in
                    // onCreateViewHolder act on this row's item.
                    vh.btn_delete.setTag(item);
                    vh.btn_modify.setTag(item);
                    vh.btn_play.setTag(item);
                    vh.btn_share.setTag(item);
                }
            }
            catch (Exception ignored) {

            }
        }

    }


    /**
     * Converts METADATA_KEY_DURATION from milliseconds to text. For example, 3725000 gives sec 5,
     * min 2 and hour 1, shown as "1:02:05"; under an hour, 65000 gives "01:05". Any failure, such
     * as a missing duration that makes parseLong throw, releases the retriever and returns
     * "00:00:00".
     */
    private String getPlayTime(String szFileName) {

        long nDuration = 0;
        int min = 0;
        int hur = 0;
        int sec = 0;
        MediaMetadataRetriever retriever = null;

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(szFileName);
            nDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();

            sec = (int)(nDuration/1000) % 60;
            min = (int)(nDuration/1000/60) % 60;
            hur = (int)(nDuration/1000/60/60);

            if (hur > 0) {
                return String.format(Locale.getDefault(),"%d:%02d:%02d", hur, min, sec);
            }
            else {
                return String.format(Locale.getDefault(),"%02d:%02d", min, sec);
            }
        }
        catch (Exception e) {
            try {
                if (retriever != null) retriever.release();
            } catch (Exception ignored) {}
            return "00:00:00";
        }
    }
}
