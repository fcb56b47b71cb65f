/*
 * Lists saved FTP connection settings as classFtpConnect items, each row showing a number, URL and
 * login kind, with delete, modify and connect buttons. Listeners are attached once per holder when
 * it is created and read their target from the button tag. onBindViewHolder resets that tag to the
 * row's item, so a button does nothing until a non-null item is bound. Each button passes the item
 * to Utils.SendMessageDialog with its own code: 2 for delete, 3 for modify and 1 for connect.
 */
package kr.co.tordevex.myphonecctv.server.ftp.local;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import kr.co.tordevex.myphonecctv.ParentAdapter;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.ftp.classFtpConnect;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class FtpConnectSettingsListAdapter extends ParentAdapter {
    public <T> FtpConnectSettingsListAdapter(@NonNull T list) {
        super(list);
    }

    @Override
    public int getItemCount() {
        return contentSize();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Listeners are made here rather than on bind, so a recycled holder keeps one listener per
        // button and only its tags change.
        FtpConnectSettingsListAdapter.ViewHolder mylayout = new FtpConnectSettingsListAdapter.ViewHolder(createContentView(parent, viewType, R.layout.server_ftp_connect_settings_data));

        //각 아이템의 버튼 이벤트 부여
        mylayout.btn_delete.setOnClickListener(view -> {
            classFtpConnect ftpConnect = (classFtpConnect)view.getTag();
            if(ftpConnect != null) {
                Utils.SendMessageDialog(2, 0,0,ftpConnect);
            }
        });
        mylayout.btn_modify.setOnClickListener(view -> {
            classFtpConnect ftpConnect = (classFtpConnect)view.getTag();
            if(ftpConnect != null) {
                Utils.SendMessageDialog(3, 0,0,ftpConnect);
            }
        });
        mylayout.btn_connect.setOnClickListener(view -> {
            classFtpConnect ftpConnect = (classFtpConnect)view.getTag();
            if(ftpConnect != null) {
                // Only connect closes the list afterwards; delete and modify leave it open.
                Utils.SendMessageDialog(1, 0,0,ftpConnect);
                //해당 창도 닫기.
                closeDialog();
            }
        });
        return mylayout;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FtpConnectSettingsListAdapter.ViewHolder viewHolder = null;
        if(holder instanceof FtpConnectSettingsListAdapter.ViewHolder) {
            viewHolder = (FtpConnectSettingsListAdapter.ViewHolder)holder;
        }

        //데이터 적용 처리
        if(viewHolder != null) {
            try {
                // Items are cast to classFtpConnect; on a failure the catch leaves the holder's
                // previous text and tags in place.
                final classFtpConnect ftpConnect = (classFtpConnect) contentItem(position);
                if (ftpConnect != null) {
                    //번호
                    viewHolder.tv_no.setText(String.format(Locale.KOREA, "no.%s", ftpConnect.nNo));
                    //URL
                    viewHolder.tv_url_info.setText(ftpConnect.url);
                    //ID, PASSWORD
                    if (ftpConnect.isAnonymous) {
                        viewHolder.tv_login_info.setText(R.string.str_popup_ftp_connect_anonymous);
                    } else {
                        // Non-anonymous entries show the fixed text "ID:PW", not the stored
                        // account values.
                        viewHolder.tv_login_info.setText("ID:PW");
                    }

                    //각 버튼
                    viewHolder.btn_delete.setTag(ftpConnect);
                    viewHolder.btn_modify.setTag(ftpConnect);
                    viewHolder.btn_connect.setTag(ftpConnect);
                }
            }catch(Exception ignore){}
        }
    }

    //설정정보 보기
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder, so binding does not search the layout again.
         */
        TextView   tv_no,  tv_login_info, tv_url_info;
        Button btn_delete, btn_modify, btn_connect;

        public ViewHolder(View view){
            super(view);

            tv_no = view.findViewById(R.id.tv_no);
            tv_login_info = view.findViewById(R.id.tv_login_info);
            tv_url_info = view.findViewById(R.id.tv_url_info);

            btn_delete = view.findViewById(R.id.btn_delete);
            btn_modify = view.findViewById(R.id.btn_modify);
            btn_connect = view.findViewById(R.id.btn_connect);
        }
    }
}
