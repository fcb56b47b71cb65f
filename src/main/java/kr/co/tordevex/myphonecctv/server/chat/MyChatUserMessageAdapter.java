/*
 * A RecyclerView adapter for chat messages. It keeps its own list of clsChatUserInfo items and
 * inflates one server_chat_item row per entry. Each row shows the nickname, the message text
 * (decoded when it was stored with a key) and the profile image loaded with Glide. Items can only
 * be appended, through addItem.
 */
package kr.co.tordevex.myphonecctv.server.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.myphonecctv.R;

public class MyChatUserMessageAdapter extends RecyclerView.Adapter<MyChatUserMessageAdapter.MyChatViewHolder> {

    private final List<clsChatUserInfo> m_listChatItem;

    public MyChatUserMessageAdapter(){
        m_listChatItem = new ArrayList<>();
    }

    @Override
    public MyChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.server_chat_item, parent, false);
        return new MyChatViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyChatViewHolder holder, final int position) {
        try {
            // Any failure while binding, such as a null view from the layout, is ignored and
            // leaves the row showing its previous contents.
            final clsChatUserInfo userinfo = m_listChatItem.get(position);
            if (userinfo != null){

                holder.tv_chat_nick.setText(userinfo.getNick());
                holder.tv_chat_contents.setText(userinfo.getMessage());
                // A null profile, or an image still loading, shows the person-circle placeholder.
                Glide.with(holder.itemView.getContext())
                        .load(userinfo.getProfile())
                        .placeholder(R.drawable.vector_chat_person_circle)
                        .into(holder.iv_chat_person);
            }
        } catch (Exception ignored){}
    }

    @Override
    public int getItemCount() {
        return m_listChatItem.size();
    }

    public void addItem(clsChatUserInfo data) {
        m_listChatItem.add(data);
        // The new item sits at the last index, so after a third add this notifies position 2 and
        // only that row is bound.
        notifyItemInserted(getItemCount() - 1);
    }

    public static class MyChatViewHolder extends RecyclerView.ViewHolder {

        final ShapeableImageView iv_chat_person;
        final TextView tv_chat_nick;
        final TextView tv_chat_contents;

        public MyChatViewHolder(View v){
            super(v);
            iv_chat_person = itemView.findViewById(R.id.iv_chat_person);
            tv_chat_nick = itemView.findViewById(R.id.tv_chat_nick);
            tv_chat_contents = itemView.findViewById(R.id.tv_chat_contents);
        }
    }
}
