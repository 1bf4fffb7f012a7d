/*
 * Shows a read-only dialog with a netdisk file's name, location, size and mtime. The values come
 * from the CloudFileBean that newInstance stores in the arguments, and the confirm button only
 * closes the dialog.
 */
package com.wellelia.cloud.dialog.netdisk;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.log.FileSizeFormatter;

public class NetDiskFilePropertyDialog extends BaseDialogFragment {
    /**
     * The bean travels in the arguments Bundle so the fragment can rebuild its content after
     * recreation.
     */
    public static NetDiskFilePropertyDialog newInstance(GetFileList.CloudFileBean data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("cloudFileBean", data);
        NetDiskFilePropertyDialog fileProceertyDialog = new NetDiskFilePropertyDialog();
        fileProceertyDialog.setArguments(bundle);
        return fileProceertyDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_netdisk_file_property, null);

        // If the arguments or the bean are missing, every field shows the unknown string instead.
        GetFileList.CloudFileBean cloudFileBean = null;
        if (getArguments() != null) {
            cloudFileBean = getArguments().getParcelable("cloudFileBean");
        }

        TextView nameTv = (TextView) view.findViewById(R.id.name);
        TextView locationTv = (TextView) view.findViewById(R.id.location);
        TextView sizeTv = (TextView) view.findViewById(R.id.size);
        TextView createDateTv = (TextView) view.findViewById(R.id.create_date);
        TextView confirm = (TextView) view.findViewById(R.id.confirm_btn);

        nameTv.setText(cloudFileBean == null ? getString(R.string.unkown) : cloudFileBean.getName());
        locationTv.setText(cloudFileBean == null ? getString(R.string.unkown) : cloudFileBean.getPath());
        // The size is a byte count, formatted by FileSizeFormatter for display.
        sizeTv.setText(cloudFileBean == null ? getString(R.string.unkown) : FileSizeFormatter.formatBytes(cloudFileBean.getSize()));
        createDateTv.setText(cloudFileBean == null ? getString(R.string.unkown) : cloudFileBean.getMtime());

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss closes the dialog even after its state has been saved,
                // where plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        dialogBuilder.setView(view);
        return dialogBuilder.create();
    }
}
