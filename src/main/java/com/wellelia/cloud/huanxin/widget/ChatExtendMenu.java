/*
 * Shows a grid of extra chat actions. Callers register entries with addItem, which only appends to
 * the items list, then call refresh to set a new ExtendMenuAdapter over that list. Each cell is an
 * ExtendMenuItemView showing the entry's icon and title. A tap forwards the entry's itemId and the
 * cell view to that entry's listener.
 */
package com.wellelia.cloud.huanxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多按钮扩展栏，provide a set of function provide to user
 */
public class ChatExtendMenu extends GridView
{

  protected Context context;
  /**
   * Insertion order is grid order; refresh sets a fresh adapter over this list, so call it after
   * the last addItem.
   */
  private List<ExtendMenuItem> items = new ArrayList<>();

  public ChatExtendMenu(Context context)
  {
    super(context);
    initContext(context, null);
  }

  public ChatExtendMenu(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initContext(context, attrs);
  }

  /**
   * defStyle is not passed on; this delegates to the two-argument constructor.
   */
  public ChatExtendMenu(Context context, AttributeSet attrs, int defStyle)
  {
    this(context, attrs);
  }

  private void initContext(Context context, AttributeSet attrs)
  {
    this.context = context;
  }

  public void refresh()
  {
    setAdapter(new ExtendMenuAdapter(context, items));
  }

  /**
   * Resolves the string resource and delegates; duplicate itemIds are not rejected.
   */
  public void addItem(int title, int icon, int itemId, ChatExtendMenu.OnItemClickListener onItemClickListener)
  {
    addItem(context.getString(title), icon, itemId, onItemClickListener);
  }

  public void addItem(String title, int icon, int itemId, ChatExtendMenu.OnItemClickListener onItemClickListener)
  {
    ChatExtendMenu.ExtendMenuItem item = new ChatExtendMenu.ExtendMenuItem();
    item.title = title;
    item.iconRes = icon;
    item.itemId = itemId;
    item.listener = onItemClickListener;
    items.add(item);
  }

  public interface OnItemClickListener
  {
    void onItemClick(int index, View view);
  }

  class ExtendMenuItem
  {
    String title;
    int iconRes;
    int itemId;
    ChatExtendMenu.OnItemClickListener listener;
  }

  private class ExtendMenuAdapter extends ArrayAdapter<ChatExtendMenu.ExtendMenuItem>
  {
    private Context context;

    public ExtendMenuAdapter(Context ctx, List<ChatExtendMenu.ExtendMenuItem> objects)
    {
      // Resource id 0 is passed because getView builds its own cell views and never uses the
      // ArrayAdapter default layout.
      super(ctx, 0, objects);
      context = ctx;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      // Recycled cells are reused, so icon, text and click listener are all set again to keep a
      // reused cell from showing another entry's data.
      if (convertView == null)
      {
        convertView = new ChatExtendMenu.ExtendMenuItemView(context);
      }
      ChatExtendMenu.ExtendMenuItemView menuItemView = (ChatExtendMenu.ExtendMenuItemView) convertView;
      menuItemView.setImageRes(getItem(position).iconRes);
      menuItemView.setText(getItem(position).title);
      menuItemView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The entry is looked up again by position at click time; a null entry, or one without a
          // listener, is ignored.
          ChatExtendMenu.ExtendMenuItem item = getItem(position);
          if (item == null)
          {
            return;
          }
          if (item.listener != null)
          {
            // The first argument is the itemId given to addItem, not the grid position.
            item.listener.onItemClick(item.itemId, v);
          }
        }
      });
      return convertView;
    }
  }

  class ExtendMenuItemView extends LinearLayout
  {
    private ImageView imageView;
    private TextView  textView;

    public ExtendMenuItemView(Context context)
    {
      super(context);
      initView(context, null);
    }

    /**
     * Inflates the item layout into this LinearLayout itself, so the two child views are found on
     * it.
     */
    private void initView(Context context, AttributeSet attrs)
    {
      LayoutInflater.from(context)
          .inflate(R.layout.item_chat_detail_extend_menu, this);
      imageView = (ImageView) findViewById(R.id.chat_detail_extend_menu_item_image);
      textView = (TextView) findViewById(R.id.chat_detail_extend_menu_item_text);
    }

    public void setImageRes(int resid)
    {
      imageView.setBackgroundResource(resid);
    }

    public void setText(String text)
    {
      textView.setText(text);
    }
  }
}
