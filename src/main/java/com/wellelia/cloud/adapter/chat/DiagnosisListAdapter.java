/*
 * Lists diagnosis entries with a single-choice check mark. A row click stores that entry as
 * selectedDiagnosis and redraws every row, and bindDiagnosisViewHolder checks only the rows whose
 * id equals the selected entry's id.
 */
package com.wellelia.cloud.adapter.chat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.cache.db.PcsInfo;

import java.util.ArrayList;
import java.util.List;

public class DiagnosisListAdapter
        extends RecyclerView.Adapter
{

    private List<PcsInfo> diagnoses = new ArrayList<>();
    /**
     * Kept as the entry itself, not a position, so the mark survives setDiagnoses as long as an
     * entry with the same id is present.
     */
    private PcsInfo selectedDiagnosis;

    private void bindDiagnosisText(PcsInfo diagnosis, TextView titleView)
    {
        String showText;
        // A null or empty device name shows only the alias; otherwise e.g. device name "Room1" and
        // alias "A" give "Room1(A)".
        if (diagnosis.getUserDeviceName() == null || "".equals(diagnosis.getUserDeviceName()))
        {
            showText = diagnosis.getAlias();
        }
        else
        {
            showText = diagnosis.getUserDeviceName() + "(" + diagnosis.getAlias() + ")";
        }


        titleView.setText(showText);
    }


    public class DiagnosisViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {

        private TextView titleView;
        private ImageView checkBox;

        public DiagnosisViewHolder(View itemView)
        {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.title);
            checkBox = (ImageView)itemView.findViewById(R.id.checkBox);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v)
        {
            int position = getAdapterPosition();
            // NO_POSITION comes back while the row is being removed or right after the data was
            // replaced and not yet laid out; such clicks are dropped.
            if (position == RecyclerView.NO_POSITION)
            {
                return;
            }
            selectedDiagnosis = getDiagnosis(position);
            // A full refresh clears the mark on the previously selected row, whose position isn't
            // tracked.
            notifyDataSetChanged();
        }

    }

    public DiagnosisViewHolder createDiagnosisViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.item_list_diagnosis, parent, false);
        return new DiagnosisViewHolder(view);
    }

    public PcsInfo getSelectedDiagnosis()
    {
        return selectedDiagnosis;
    }

    public PcsInfo getDiagnosis(int position)
    {
        return diagnoses.get(position);
    }

    public void bindDiagnosisViewHolder(DiagnosisViewHolder holder, final int position)
    {
        final PcsInfo data =diagnoses.get(position);

        //设置文字显示
        bindDiagnosisText(data, holder.titleView);

        //check box image
        if ((selectedDiagnosis != null  ) && (data.getId().equals(selectedDiagnosis.getId())))
        {
            // Ids are compared with equals on the listed entry, so getId must not be null for any
            // entry while a selection exists.
            holder.checkBox.setImageResource(R.drawable.checkbox_login_checked);
        }
        else
        {
            holder.checkBox.setImageResource(R.drawable.checkbox_login_uncheck);
        }
    }

    public void setDiagnoses(List<PcsInfo> values)
    {
        // values must not be null; the list is copied, and a selected entry missing from the new
        // list is still returned by getSelectedDiagnosis.
        diagnoses.clear();
        diagnoses.addAll(values);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        if (diagnoses != null)
        {
            return diagnoses.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindDiagnosisViewHolder((DiagnosisViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createDiagnosisViewHolder(parent, viewType);
    }
}
