/*
 * Shows the items of one menu option as pages in a horizontal pager, each page with an image,
 * name, price, quantity and add/minus buttons. The add and minus click handlers change item
 * quantities in place, keep the option's total within option.maxQty by setting or clearing each
 * item's disable flag, and then call notifyDataSetChanged. Because getItemPosition returns
 * POSITION_NONE, that call makes the pager rebuild every page through instantiateItem, which sets
 * button visibility from the updated quantities. getPageWidth sizes pages from the count, or from
 * the width of the last inflated page when there are more than five.
 */
package com.fenletor.gomenu.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.Utils;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.Option;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class RAREOptionPagerAdapter extends PagerAdapter {

    /**
     * Shared image loader instance, used for every page's image.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    private Activity activity;
    private List<Item> optionItems;
    /**
     * True when this pager shows a follow-up question; the two-argument constructor passes false.
     */
    private boolean isFollow;
    private Option option;

    /**
     * Width from the layout params of the most recently inflated page; it stays 0 until
     * instantiateItem has run once.
     */
    private int layoutWidth;

    public RAREOptionPagerAdapter(Activity activity, Option option, boolean isFollow) {
        this.activity = activity;
        this.option = option;
        this.optionItems = option.getOptionItemList();
        this.isFollow = isFollow;
    }

    public RAREOptionPagerAdapter(Activity activity, Option option) {
        this(activity, option, false);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final Item curOptionItem = optionItems.get(position);
        View view = activity.getLayoutInflater().inflate(R.layout.rare_option_item, container, false);
        ImageView optionImage = (ImageView) view.findViewById(R.id.itemImage);
        ImageView optionOverlayImage = (ImageView) view.findViewById(R.id.itemOverlayImage);
        TextView optionName = (TextView) view.findViewById(R.id.itemOverlayName);
        TextView optionQty = (TextView) view.findViewById(R.id.itemQty);
        TextView optionPrice = (TextView) view.findViewById(R.id.itemPrice);
        Button optionBtnAdd = (Button) view.findViewById(R.id.optionButtonAdd);
        Button optionBtnMinus = (Button) view.findViewById(R.id.optionButtonMinus);

        // Raises this item's quantity and caps it at option.maxQty. If the total across all items
        // then equals maxQty, every item still at 0 is disabled. Example: maxQty 3 and quantities
        // 1,1,0; adding to the first gives 2,1,0, a total of 3, so the third item is disabled.
        View.OnClickListener add = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curOptionItem.qty++;
                if (curOptionItem.qty > RAREOptionPagerAdapter.this.option.maxQty) {
                    curOptionItem.qty = RAREOptionPagerAdapter.this.option.maxQty;
                }

                int selectedQty = 0;
                for(Item item : optionItems)
                    selectedQty += item.qty;
                if(selectedQty == option.maxQty)
                {
                    for(Item item : optionItems)
                    {
                        if(item.qty == 0)
                            item.disable = true;
                    }
                }

                notifyDataSetChanged();
            }
        };

        // Lowers this item's quantity without going below 0. While the total is under maxQty, the
        // disable flag is cleared on every item, which undoes the lock set by the add handler.
        View.OnClickListener minus = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curOptionItem.qty--;
                if (curOptionItem.qty < 0) {
                    curOptionItem.qty = 0;
                }

                int selectedQty = 0;
                for(Item item : optionItems)
                    selectedQty += item.qty;
                if(selectedQty < option.maxQty)
                {
                    for(Item item : optionItems)
                    {
                        item.disable = false;
                    }
                }

                notifyDataSetChanged();
            }
        };

        // Preferences are read again for each page. The server download URL is the prefix for the
        // remote image path.
        SharedPreferences pref = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
        String url = pref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
        if(curOptionItem.imageExist)
        {
            // Uses the English or Japanese image for those device languages and the TC image for
            // all others. A local copy is used only when its file exists, and the remote image is
            // the fallback.
            String defaultLanguage = Locale.getDefault().getLanguage();
            String imageDir = curOptionItem.imageTC;
            if(defaultLanguage.equals(Locale.CHINESE.getLanguage()))
                imageDir = curOptionItem.imageTC;
            else if(defaultLanguage.equals(Locale.ENGLISH.getLanguage()))
                imageDir = curOptionItem.imageEN;
            else if(defaultLanguage.equals(Locale.JAPANESE.getLanguage()))
                imageDir = curOptionItem.imageJP;

            File imageFile = new File(imageDir.substring(imageDir.indexOf("://") + "://".length()));
            if (imageFile.exists())
                imageLoader.displayImage(imageDir, optionImage);
            else
                imageLoader.displayImage(url + curOptionItem.imageUrl, optionImage);
        }
        else
            imageLoader.displayImage(url + curOptionItem.imageUrl, optionImage);

        optionName.setText(curOptionItem.getDesc());

        // Out of stock takes precedence over disabled. Both states hide the add and minus buttons,
        // but only out-of-stock items show the sold-out overlay.
        if (curOptionItem.outOfStock) {
            optionOverlayImage.setVisibility(View.VISIBLE);
            optionOverlayImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_soldout));
            optionBtnAdd.setVisibility(View.INVISIBLE);
            optionBtnMinus.setVisibility(View.INVISIBLE);
        } else if (curOptionItem.disable) {
            optionOverlayImage.setVisibility(View.INVISIBLE);
            optionBtnAdd.setVisibility(View.INVISIBLE);
            optionBtnMinus.setVisibility(View.INVISIBLE);
        } else {
            optionOverlayImage.setVisibility(View.INVISIBLE);
            // Add stays hidden once the option's total reaches maxQty, so the add handler only
            // runs while the total is below it.
            int selectedQty = 0;
            for(Item item : optionItems)
                selectedQty += item.qty;
            if(selectedQty == option.maxQty)
                optionBtnAdd.setVisibility(View.INVISIBLE);
            else
            {
                optionBtnAdd.setOnClickListener(add);
                // Some brands allow at most one of each option
                if ("SampleBrand".matches("SMP")) {
                    if (curOptionItem.qty >= 1) {
                        optionBtnAdd.setVisibility(View.INVISIBLE);
                    } else {
                        optionBtnAdd.setVisibility(View.VISIBLE);
                    }
                } else {
                    optionBtnAdd.setVisibility(View.VISIBLE);
                }
            }


            // Minus is shown, and its listener attached, only when this item has a quantity to
            // remove.
            if (curOptionItem.qty <= 0)
                optionBtnMinus.setVisibility(View.INVISIBLE);
            else {
                optionBtnMinus.setOnClickListener(minus);
                optionBtnMinus.setVisibility(View.VISIBLE);
            }
        }

        // unitPrice is in hundredths, so 1250 is shown as "+" followed by 12.50 in the currency
        // format. A zero price leaves the text blank.
        optionPrice.setText("+" + Utils.getCurrencyFormat().format(curOptionItem.unitPrice / 100.0));

        if(curOptionItem.unitPrice == 0)
            optionPrice.setText("");

        optionQty.setText("" + curOptionItem.qty);

        // Quantity text is red when the item is selected and black at 0.
        if (curOptionItem.qty == 0)
            optionQty.setTextColor(Color.BLACK);
        else
            optionQty.setTextColor(Color.RED);
        // Follow up Question cannot add/minus
        if (isFollow && optionItems.size() == 1 && curOptionItem.qty > 0) {
            // Applied after all other visibility rules. A single-item follow-up with a quantity
            // above 0 cannot be changed.
            optionBtnAdd.setVisibility(View.INVISIBLE);
            optionBtnMinus.setVisibility(View.INVISIBLE);
        }

        layoutWidth = view.getLayoutParams().width;
        container.addView(view);
        return view;
    }


    @Override
    public int getCount() {
        return optionItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        float pageWidth = 0f;
        // With more than five items, each page is its layout width as a fraction of the screen
        // width, e.g. 240 / 1200 = 0.2. A MATCH_PARENT width uses the default page width instead.
        // With five or fewer, the pages share the width equally, e.g. four items get 0.25 each.
        if (getCount() > 5) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            if (layoutWidth != ViewGroup.LayoutParams.MATCH_PARENT)
                pageWidth = (float) layoutWidth / size.x;
            else
                pageWidth = super.getPageWidth(position);
        } else
            pageWidth = 1f / getCount();
        return pageWidth;
    }
}
