/*
 * Lists saved RTSP server entries in a RecyclerView, one row each with number, name and URL, and
 * turns row button taps into app messages. onBindViewHolder stores each row's classRtspData as the
 * tag of its three buttons. The click listeners are set once in onCreateViewHolder and read that
 * tag back, so a recycled holder acts on the entry it currently shows. Delete and modify send the
 * entry itself; connect stamps its date, sends only its URL and closes the dialog.
 */
package kr.co.tordevex.myphonecctv.server;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import kr.co.tordevex.myphonecctv.ParentAdapter;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

public class ConnectServerSettingsListAdapter extends ParentAdapter
{
	static class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView    tv_no;
		TextView    tv_name;
		TextView    tv_url;
		public Button btn_delete;
		public Button btn_modify;
		public Button btn_connect;

		public ViewHolder(View view)
		{
			super(view);
			tv_no = view.findViewById(R.id.tv_no);
			tv_name = view.findViewById(R.id.tv_name);
			tv_url = view.findViewById(R.id.tv_url);
			btn_delete = view.findViewById(R.id.btn_delete);
			btn_modify = view.findViewById(R.id.btn_modify);
			btn_connect = view.findViewById(R.id.btn_connect);
		}
	}

	public <T> ConnectServerSettingsListAdapter(T listHeader)
	{
		super(listHeader);
	}

	/**
	 * Swaps in the new list only when it is not equal to the current one, so an equal list keeps
	 * the old reference; a full refresh is notified in both cases.
	 */
	public <T> void SetListRtspData(T settings)
	{
		if (settings.equals(m_listHeader) == false)
		{
			m_listHeader = (List)settings;
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return contentSize();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		ViewHolder holder = new ViewHolder(createContentView(parent, viewType, R.layout.server_connect_settings_data));

		holder.btn_delete.setOnClickListener(v ->
		{
			classRtspData rtspData = (classRtspData)v.getTag();
			// A null tag means the row was never bound with data, so the tap is ignored.
			if (rtspData != null)
			{
				Utils.SendMessage(2, 0, 0, rtspData);
			}
		});

		holder.btn_modify.setOnClickListener(v ->
		{
			classRtspData rtspData = (classRtspData)v.getTag();
			if (rtspData != null)
			{
				Utils.SendMessage(3, 0, 0, rtspData);
			}
		});

		holder.btn_connect.setOnClickListener(v ->
		{
			classRtspData rtspData = (classRtspData)v.getTag();
			if (rtspData != null)
			{
				// The entry's date is updated before its URL is sent and the dialog closed.
				rtspData.date = ServerUtils.getDateTime();
				Utils.SendMessage(11, 0, 0, rtspData.url);
				closeDialog();
			}
		});

		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position)
	{
		ViewHolder holder = h instanceof ViewHolder ? (ViewHolder)h : null;
		if (holder != null)
		{
			try
			{
				// A failed cast or any other exception skips binding and leaves the holder's
				// earlier text and tags in place.
				classRtspData rtspData = (classRtspData)contentItem(position);
				if (rtspData != null)
				{
					// e.g. nNo 3 gives no.3.
					holder.tv_no.setText(String.format(Locale.KOREA, "no.%s", rtspData.nNo));
					holder.tv_name.setText(rtspData.name);
					holder.tv_url.setText(rtspData.url);

					holder.btn_delete.setTag(rtspData);
					holder.btn_modify.setTag(rtspData);
					holder.btn_connect.setTag(rtspData);
				}
			}
			catch (Exception ignored)
			{
			}
		}
	}
}
