/*
 * Inflates the views for context-menu rows from layout resources. One kind is a text row whose
 * title and text lines are hidden when blank. The other is a square image cell whose centered
 * image comes from the item's color, resource, bitmap or drawable. Click and long-click listeners
 * go on the whole row or cell, and the caller adds the returned view to its container.
 */
package valnovex.phototracker.contextmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.StringUtils;

public class MenuUtils {

    /**
     * Width matches the parent and height wraps the content, but the row is never shorter than
     * minItemHeight, which is in pixels.
     */
    public static View getItemTextView(Context context, MenuObject menuObject, int minItemHeight, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        // Inflating with a null parent leaves the view without layout params, which is why they
        // are set on the next line.
        View itemView = LayoutInflater.from(context).inflate(R.layout.context_menu_title_item, null);
        itemView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemView.setMinimumHeight(minItemHeight);
        TextView textView = itemView.findViewById(R.id.title_text_view);
        textView.setText(menuObject.getTitle());
        // A null or blank title hides its line entirely (GONE), so it takes no space. The text
        // line below follows the same rule.
        textView.setVisibility(!StringUtils.isNullOrBlank(menuObject.getTitle()) ? View.VISIBLE : View.GONE);
        textView = itemView.findViewById(R.id.text_view);
        textView.setText(menuObject.getText());
        textView.setVisibility(StringUtils.isNullOrBlank(menuObject.getText()) ? View.GONE : View.VISIBLE);
        itemView.setOnClickListener(onClickListener);
        itemView.setOnLongClickListener(onLongClickListener);
        return itemView;
    }

    public static View getItemImageView(Context context, MenuObject menuObject, int itemHeight, int itemImageSize, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, boolean clickable) {

        View itemView;
        ViewGroup itemLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.context_menu_image_item, null);
        // The cell is square, itemHeight pixels on each side, and gets LinearLayout params.
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(itemHeight, itemHeight));
        itemView = itemLayout;
        itemLayout.setOnClickListener(onClickListener);
        itemLayout.setOnLongClickListener(onLongClickListener);

        ImageView imageView = itemLayout.findViewById(R.id.image_view);

        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(itemImageSize, itemImageSize);
        // -1 is the value RelativeLayout uses for an active rule, so the image is centered both
        // ways inside the cell.
        imgParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        imageView.setLayoutParams(imgParams);

        // The image source is picked in a fixed order: color, then resource, then bitmap, then
        // drawable. A color of 0 counts as unset, so an item with color 0 and a resource set shows
        // the resource. If none is set, the image view keeps whatever the layout gives it.
        if (menuObject.getColor() != 0) {
            imageView.setImageDrawable(new ColorDrawable(menuObject.getColor()));
        } else if (menuObject.getResource() != 0) {
            imageView.setImageResource(menuObject.getResource());
        } else if (menuObject.getBitmap() != null) {
            imageView.setImageBitmap(menuObject.getBitmap());
        } else if (menuObject.getDrawable() != null) {
            imageView.setImageDrawable(menuObject.getDrawable());
        }

        return itemView;
    }
}
