/*
 * Shows a full-screen list of phone entries passed in through the fragment arguments and lets the
 * user tick at most one of them. The adapter owns the ticked entry: tapping a row toggles it and
 * rebinds every row, so only one box stays checked. When the button is pressed, the dialog reads
 * that entry from the adapter, passes its phone name to the host activity if it implements
 * ContactPickListener, and then dismisses. The row whose name equals the current device name gets
 * a prefix and a different colour.
 */
package com.wellelia.cloud.dialog.backup;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.listener.ContactPickListener;
import com.wellelia.cloud.domain.backup.GetMobileContact.PhoneListBean;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.util.ViewUtil;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

/**
 * 移动设备通讯录列表
 */
public class GetMobileContactListDialog extends BaseDialogFragment implements View.OnClickListener {
    
    /**
     * Created in onCreateView; onClick reads the ticked entry from it, which works because the
     * button only gets this listener in that same method.
     */
    private PhoneAdapter adapter;
    
    /**
     * The list is stored in the arguments under "data" so it survives fragment recreation;
     * onCreateView reads it back under the same key.
     */
    public static GetMobileContactListDialog newInstance(ArrayList<PhoneListBean> phoneListBeen) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("data", phoneListBeen);
        GetMobileContactListDialog fragment = new GetMobileContactListDialog();
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Handles only the bottom button. It reports a choice only when the host implements
     * ContactPickListener and a row is ticked, but it dismisses in every case, including when
     * nothing is ticked.
     */
    @Override
    public void onClick(View v) {
        if (getHostActivity() instanceof ContactPickListener) {
            PhoneListBean bean = adapter.getSelectedBean();
            if (bean != null) {
                ((ContactPickListener) getHostActivity()).onPhoneSelected(bean.getPhone_name());
            }
        }
        dismissAllowingStateLoss();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_get_mobile_contact_list, container, false);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new PhoneAdapter();
        RecyclerView list = (RecyclerView) root.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        list.setAdapter(adapter);
        // Without arguments the adapter keeps a null list and getItemCount reports 0 rows.
        if (getArguments() != null) {
            adapter.setPhoneList(getArguments().getParcelableArrayList("data"));
        }
        root.findViewById(R.id.button).setOnClickListener(this);
        return root;
    }

    /**
     * Holds the entries and the single ticked entry, which is compared with equals rather than by
     * position.
     */
    public static class PhoneAdapter extends RecyclerView.Adapter<PhoneAdapter.ContactViewHolder> {
        private List<PhoneListBean> phoneList;
        
        /**
         * Null means no row is ticked; onClick in the dialog reads it through getSelectedBean.
         */
        private PhoneListBean selectedBean;

        /**
         * The view type is ignored because every row uses the same layout.
         */
        public ContactViewHolder createItemViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View root = inflater.inflate(R.layout.item_list_contact_mobile, viewGroup, false);
            return new ContactViewHolder(root);
        }
        
        public PhoneListBean getSelectedBean() {
            return selectedBean;
        }

        /**
         * Sets every visual property on each bind, because recycled holders keep the check state,
         * title and colour of the row they showed before.
         */
        public void bindItemViewHolder(ContactViewHolder holder, int i) {
            final PhoneListBean bean = phoneList.get(i);
            holder.icon.setImageResource(R.drawable.ic_device_aphone);
            holder.title.setText(bean.getPhone_name());
            if (bean.equals(selectedBean)) {
                holder.checkBox.setCheckedImmediately(true);
            } else {
                holder.checkBox.setCheckedImmediately(false);
            }
            // Tapping the ticked row clears the choice, and tapping any other row replaces it. For
            // example, with rows A and B and A ticked, tapping B sets B, and notifyDataSetChanged
            // rebinds A as unchecked and B as checked.
            holder.itemView.setOnClickListener(v -> {
                selectedBean = bean.equals(selectedBean) ? null : bean;
                notifyDataSetChanged();
            });
            
            // Overrides the title set above: the row matching the device name gets the "(当前设备)"
            // prefix in theme blue, and every other row is reset to black.
            if (DeviceInfo.getDeviceName().equals(bean.getPhone_name())) {
                holder.title.setText(String.format("(当前设备)%s", bean.getPhone_name()));
                holder.title.setTextColor(holder.title.getResources().getColor(R.color.theme_blue));
            } else {
                holder.title.setText(bean.getPhone_name());
                holder.title.setTextColor(holder.title.getResources().getColor(R.color.text_black));
            }
        }
        
        /**
         * Keeps the given list itself rather than a copy, then redraws all rows.
         */
        public void setPhoneList(List<PhoneListBean> phoneList) {
            this.phoneList = phoneList;
            notifyDataSetChanged();
        }
        
        @Override
        public int getItemCount() {
            return phoneList == null ? 0 : phoneList.size();
        }

        @Override
        public void onBindViewHolder(ContactViewHolder h, int position) {
            bindItemViewHolder(h, position);
        }

        @Override
        public PhoneAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }
        
        /**
         * Looks up the icon, title and check box once per inflated row so that binding does not
         * search the view tree again.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;        // 客户端图标
            private TextView title;        // 客户端名称
            private CheckBox checkBox;

            public ContactViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                title = (TextView) itemView.findViewById(R.id.title);
                checkBox = (CheckBox) itemView.findViewById(R.id.check);
                itemView.setBackgroundResource(R.drawable.selectable_background_app);
                ViewUtil.setSelectableBackground(itemView);
            }
        }
    }
}
