/*
 * RecyclerView adapter listing saved chat connections. Each row shows the entry's number and url
 * and has delete, modify and connect buttons, which pass the bound clsChatConnect to
 * Utils.SendMessageDialog with what 2, 3 or 1; MyChatConnectSettings.rxHandleMessage handles these
 * codes. Listeners are attached once per holder and read the item from the button tag that
 * onBindViewHolder sets, so a recycled row always acts on the item it currently shows.
 */
package kr.co.tordevex.myphonecctv.server.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import kr.co.tordevex.myphonecctv.ParentAdapter;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class MyChatConnectSettingsListAdapter extends ParentAdapter {

    /**
     * The model list is passed untyped to ParentAdapter, which supplies contentSize and
     * contentItem.
     */
    public <T> MyChatConnectSettingsListAdapter(T modelList) {
        super(modelList);
    }

    @Override
    public int getItemCount() {
        return this.contentSize();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.createContentView(parent, viewType, R.layout.server_chat_connect_settings_data);
        ViewHolder holderObj = new ViewHolder(view);
        holderObj.btn_delete.setOnClickListener(v -> {
            clsChatConnect server = (clsChatConnect) v.getTag();
            if(server != null) {
                Utils.SendMessageDialog(2, 0, 0, server);
            }
        });
        holderObj.btn_modify.setOnClickListener(v -> {
            clsChatConnect server = (clsChatConnect) v.getTag();
            if(server != null) {
                Utils.SendMessageDialog(3, 0, 0, server);
            }
        });
        holderObj.btn_connect.setOnClickListener(v -> {
            clsChatConnect chatServer = (clsChatConnect) v.getTag();
            if(chatServer != null) {
                Utils.SendMessageDialog(1, 0, 0, chatServer);
                // Connect also calls closeDialog after sending code 1, while delete and modify
                // leave the dialog open.
                this.closeDialog();
            }
        });
        return holderObj;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rootHolder, int position) {
        ViewHolder holder = null;
        if(rootHolder instanceof ViewHolder){
            holder = (ViewHolder) rootHolder;
        }
        if(holder != null) {
            try {
                // A row whose item is null keeps the texts and tags from its previous binding, and
                // any exception during binding is ignored.
                clsChatConnect item = (clsChatConnect) this.contentItem(position);
                if(item != null){
                    // For example, an entry with nNo 3 is shown as "no.3".
                    holder.tv_no.setText(String.format(Locale.ENGLISH,"no.%s", item.nNo));
                    holder.tv_url_info.setText(item.url);

                    holder.btn_delete.setTag(item);
                    holder.btn_modify.setTag(item);
                    holder.btn_connect.setTag(item);
                }
            } catch (Exception ignore) {}
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_no;
        TextView tv_url_info;

        Button btn_delete;
        Button btn_modify;
        Button btn_connect;

        public ViewHolder(View itemView) {
            super(itemView);

            this.tv_no = itemView.findViewById(R.id.tv_no);
            this.tv_url_info = itemView.findViewById(R.id.tv_url_info);

            this.btn_delete = itemView.findViewById(R.id.btn_delete);
            this.btn_modify = itemView.findViewById(R.id.btn_modify);
            this.btn_connect = itemView.findViewById(R.id.btn_connect);
        }
    }
}
