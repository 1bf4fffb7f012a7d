/*
 * Shows a change log passed in the intent extra "detail", turning the escaped line-break markup
 * into newlines before placing it in the text view.
 */
package com.wellelia.cloud.activity.mine;

import android.os.Bundle;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;

public class UpdateDetailActivity extends BaseActivity {
    //变更日志
    private String detail;
    private TextView detailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_detail);


        detail = getIntent().getStringExtra("detail");

        getNavigationBar().initBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle(getTitle());

        initViews();
    }

    private void initViews(){
        // setDetail runs before the view lookup and turns a missing extra into an empty string, so
        // setText never receives null.
        setDetail(detail);
        detailView = (TextView)findView(R.id.tv_update_detail);
        detailView.setText(detail);
    }
    private void setDetail(String detail) {
        // Each replaceAll pattern is a regular expression, and both match the text &lt;br/&gt;.
        // Every match becomes a newline.
        this.detail = detail == null ? "" : detail.replaceAll("&lt;br/&gt;", "\n").replaceAll("&lt;br\\/&gt;", "\n");
    }
}
