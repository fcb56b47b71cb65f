/*
 * Lists installed apps as ApplicationInfo items in a RecyclerView, with an icon, label, package
 * name and backup button in each row. Rows come from the server_ftp_app_item layout and are filled
 * on bind. The button's tag holds the row's ApplicationInfo, so the click handler reads the item
 * shown now, not one captured earlier. A click sends code 204 with the app name and APK path
 * through the result receiver, or calls MyFtpUtils.backupApk directly when no receiver was given.
 */
package kr.co.tordevex.myphonecctv.server.ftp.local;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.tordevex.myphonecctv.ParentAdapter;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.SeverMuxingResultReceiver;
import kr.co.tordevex.myphonecctv.server.ftp.MyFtpUtils;

public class AppInfoListAdapter extends ParentAdapter {

    /**
     * Field initializers run after super(list) returns, so m_view_default must already be set by
     * the ParentAdapter constructor, or this line throws.
     */
    private final PackageManager m_packageManager = m_view_default.getContext().getPackageManager();
    /**
     * May be null; the click handler then runs the backup itself instead of sending it.
     */
    private final SeverMuxingResultReceiver m_resultReceiver;

    public <T> AppInfoListAdapter(@NonNull T list, SeverMuxingResultReceiver resultReceiver) {
        super(list);
        m_resultReceiver = resultReceiver;
    }

    @Override
    public int getItemCount() {
        return contentSize();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AppInfoListAdapter.ViewHolder(createContentView(parent, viewType, R.layout.server_ftp_app_item));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AppInfoListAdapter.ViewHolder viewHolder = null;
        if(holder instanceof AppInfoListAdapter.ViewHolder) {
            viewHolder = (AppInfoListAdapter.ViewHolder)holder;
        }

        //데이터 적용 처리
        if(viewHolder != null) {
            try {
                // Items are cast to ApplicationInfo; another type throws, the outer catch swallows
                // it, and a recycled holder keeps what it showed before.
                final ApplicationInfo applicationInfo = (ApplicationInfo) contentItem(position);
                if (applicationInfo != null) {
                    viewHolder.tv_name.setText(applicationInfo.loadLabel(m_packageManager));
                    viewHolder.tv_package.setText(applicationInfo.packageName);
                    // The tag is reset on every bind, so a recycled holder's button acts on the
                    // app now at this position.
                    viewHolder.btn_backup.setTag(applicationInfo);
                    viewHolder.btn_backup.setOnClickListener(v -> {
                        final ApplicationInfo applicationInfo_onclick = (ApplicationInfo) v.getTag();
                        if (applicationInfo_onclick != null) {
                            // Stays empty if loading the label fails, so the backup is still
                            // requested, with an empty name.
                            String str_name = "";
                            try {
                                // The label may be any CharSequence, so it is read as text.
                                str_name = applicationInfo_onclick.loadLabel(m_packageManager).toString();
                            } catch (Exception ignore) {
                            }
                            //백업처리 요청
                            final Bundle resultData = new Bundle();
                            resultData.putString("name", str_name);
                            // publicSourceDir is the path of the app's APK file, which is what
                            // gets backed up.
                            resultData.putString("content", applicationInfo_onclick.publicSourceDir); //파일.

                            //백업처리하라고 message post하자.
                            if(m_resultReceiver != null)
                                m_resultReceiver.send(204, resultData);
                            else
                                MyFtpUtils.backupApk(str_name, applicationInfo_onclick.publicSourceDir);
                        }
                    });
                    // The icon is set last, so if loading it fails, the text and button are
                    // already bound.
                    viewHolder.iv_thumb.setBackground(applicationInfo.loadIcon(m_packageManager));
                }
            }catch(Exception ignore){}
        }
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_thumb;
        TextView tv_name;
        TextView tv_package;
        Button btn_backup;
        public ViewHolder(View view){
            super(view);

            iv_thumb = view.findViewById(R.id.iv_thumb);
            tv_name = view.findViewById(R.id.tv_name);
            tv_package = view.findViewById(R.id.tv_package);
            btn_backup = view.findViewById(R.id.btn_backup);
        }
    }
}
