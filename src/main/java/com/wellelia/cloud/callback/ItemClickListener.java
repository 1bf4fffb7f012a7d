/*
 * Receives item clicks from an AdapterView; its handler body performs no action on them.
 */
package com.wellelia.cloud.callback;

import android.view.View;
import android.widget.AdapterView;

public class ItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
