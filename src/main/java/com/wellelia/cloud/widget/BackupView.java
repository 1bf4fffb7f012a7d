/*
 * Shows an icon and title from XML attributes and, when tapped, starts the activity whose class
 * name the attributes give. Everything is set up once in loadAttributes, which both constructors
 * call.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;

public class BackupView extends FrameLayout {
    private LinearLayout root;
    private String title;
    private String targetClassName;
    private Drawable icon;

    private ImageView iconView;
    private TextView titleView;

    public BackupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    public BackupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs, defStyleAttr);
    }

    private void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BackupView, defStyleAttr, 0);

        // Indices are positions within R.styleable.BackupView: 2 holds the title, 1 the target
        // class name and 0 the icon.
        title = typedArray.getString(2);
        targetClassName = typedArray.getString(1);

        if (typedArray.hasValue(0)) {
            icon = typedArray.getDrawable(0);
            if (icon != null) {
                // Setting this view as the callback lets the drawable ask it to redraw.
                icon.setCallback(this);

            }
        }

        typedArray.recycle();

        // Inflating with a null parent drops the root's layout_ attributes; addView then gives
        // root default FrameLayout parameters.
        root = (LinearLayout) inflate(getContext(), R.layout.backup_view, null);
        iconView = (ImageView) root.findViewById(R.id.iv_head);
        titleView = (TextView) root.findViewById(R.id.tv_recycle);
        iconView.setImageDrawable(icon);
        titleView.setText(title);

        addView(root);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Without a class name a tap does nothing, and an unknown name only prints the
                    // stack trace.
                    if (targetClassName != null) {
                        Intent intent = new Intent(getContext(), Class.forName(targetClassName));
                        getContext().startActivity(intent);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setTitleText(String title) {
        // Changes only the shown text; the title field keeps the attribute value.
        titleView.setText(title);
    }
}
