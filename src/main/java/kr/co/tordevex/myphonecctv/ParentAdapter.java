package kr.co.tordevex.myphonecctv;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base of the list adapters: a RecyclerView adapter over a List, with a default view whose
 * context the subclasses may use before any row exists.
 */
public abstract class ParentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected List m_listHeader;
    protected View m_view_default;
    private DialogInterface m_dialog;

    public <T> ParentAdapter(T list) {
        m_listHeader = (List) list;
        m_view_default = new View(AppApplication.getCurrentActivity());
        AppApplication.setCurrentAdapter(this);
    }

    protected int contentSize() {
        return m_listHeader == null ? 0 : m_listHeader.size();
    }

    protected Object contentItem(int position) {
        if (m_listHeader == null || position < 0 || position >= m_listHeader.size())
            return null;
        return m_listHeader.get(position);
    }

    protected View createContentView(ViewGroup parent, int viewType, @LayoutRes int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    public void setDialogInterface(DialogInterface dialog) {
        m_dialog = dialog;
    }

    /**
     * Dismisses the dialog given by setDialogInterface; does nothing when none was given.
     */
    protected void closeDialog() {
        if (m_dialog != null) {
            m_dialog.dismiss();
            m_dialog = null;
        }
    }
}
