/*
 * Shows up to six saved accounts from AppPreferences as list rows, each with its account name,
 * avatar and a delete button. The adapter keeps a snapshot of those accounts and replaces it from
 * preferences on construction and on every reload. Deleting a row removes the account from
 * preferences, reloads the snapshot and then tells the OnAccountDeleteListener which account went.
 */
package com.wellelia.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.PreferenceAccount;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.settings.AppPreferences;

import java.util.List;

public class AccountAdapter extends BaseAdapter {
    /**
     * Replaced as a whole by reload, never edited in place, so getCount and getView read the same
     * snapshot until the next reload.
     */
    private List<PreferenceAccount> accounts;
    private OnAccountDeleteListener listener;

    public AccountAdapter(OnAccountDeleteListener listener) {
        this.listener = listener;
        // The limit of six caps how many rows the list can show.
        accounts = AppPreferences.getInstance().getAccountsLimited(6);
    }

    public PreferenceAccount getAccount(int position) {
        return accounts.get(position);
    }

    public void reload() {
        accounts = AppPreferences.getInstance().getAccountsLimited(6);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return getAccount(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so after a delete every later account moves down to a new id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_login_account, parent, false);
        }

        final TextView textView = (TextView) convertView.findViewById(R.id.accountTv);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.avatarView);
        final PreferenceAccount account = getAccount(position);

        // The listener is set on every bind, so a recycled row's button always deletes the account
        // that row shows now.
        convertView.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preferences are changed first so that reload reads the shortened list, and the
                // callback runs last, when the list already lacks the account; the listener must
                // be non-null because it is called unchecked.
                AppPreferences.getInstance().removeAccount(account);
                reload();
                listener.onAccountDelete(account);
            }
        });

        textView.setText(account.account);
        // 加载头像
        ImageLoader.getInstance().loadDefault(context, account.avatar, imageView);

        return convertView;
    }

    public static interface OnAccountDeleteListener {
        public void onAccountDelete(PreferenceAccount account);
    }
}
