/*
 * Shows a titled dialog with open and download buttons. Both buttons report to one click listener
 * supplied by the caller, which tells them apart by view id. The setters return this for chaining
 * and must be called before the dialog is created.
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

public class DocOpenDialog extends BaseDialogFragment {
    private String title;
    private View.OnClickListener clickListener;

    public DocOpenDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public DocOpenDialog setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_netdisk_file_open, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.titleText);
        tvTitle.setText(title);

        // Both buttons share the listener; a null listener leaves both without a click handler.
        view.findViewById(R.id.btn_open).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_download).setOnClickListener(clickListener);

        builder.setView(view);
        return builder.create();
    }
}
