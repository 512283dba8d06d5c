/*
 * Offers donation products through the Play Billing library and shows a list of donation messages
 * read through DonationHelper. onCreateView shows two loading frames and starts two separate
 * asynchronous loads. readDonationMessages fills the message list, and initBilling connects the
 * BillingClient, whose successful setup triggers querySkuDetails. That query appends the returned
 * products to mSkuDetailsList, and on the UI thread updateSkuDetailsUI builds one clickable row
 * per product whose click calls launchBilling. A completed purchase reaches the
 * PurchasesUpdatedListener, which consumes it, looks up its price in mSkuDetailsList and opens
 * showInputMessageDialog so the buyer can post a message.
 */
package valnovex.phototracker.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.firebase.DonationHelper;
import valnovex.phototracker.firebase.DonationMessage;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class SupportDevelopmentFragment extends BaseFragment {

    private static final String TAG = "SupportDevelopment";

    /**
     * Product details returned by the billing query; appended to by querySkuDetails and read by
     * updateSkuDetailsUI, getSkuById and getSkuDetailsById, so lookups return null until that
     * query has answered.
     */
    List<SkuDetails> mSkuDetailsList = new ArrayList<>();

    /**
     * Linear search by product id; returns null when the list is null or no entry matches, for
     * example an id from a purchase whose details were not loaded.
     */
    private SkuDetails getSkuById(String sku_id) {
        if (Utils.isNull(mSkuDetailsList)) {
            return null;
        }

        for (SkuDetails skuDetails : mSkuDetailsList) {
            if (skuDetails.getSku().equals(sku_id)) {
                return skuDetails;
            }
        }
        return null;
    }

    private ViewGroup loading_frame;
    private ViewGroup loading_recycler_frame;
    private ViewGroup sku_frame_view;
    private RecyclerView messages_recycler_view;
    private BillingClient mBillingClient;
    private DonationMessageListAdapter mAdapter;

    public static SupportDevelopmentFragment newInstance() {
        return new SupportDevelopmentFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_support_development, container, false);
        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        // Starting state: product rows hidden with their loading frame shown, and the message list
        // hidden with its own loading frame shown; updateSkuDetailsUI and reloadListHolder each
        // flip one pair.
        sku_frame_view = (ViewGroup)view.findViewById(R.id.sku_frame_view);
        sku_frame_view.setVisibility(View.GONE);
        loading_frame = (ViewGroup)view.findViewById(R.id.loading_frame);
        loading_frame.setVisibility(View.VISIBLE);
        loading_recycler_frame = (ViewGroup)view.findViewById(R.id.loading_recycler_frame);
        loading_recycler_frame.setVisibility(View.VISIBLE);
        messages_recycler_view = (RecyclerView) view.findViewById(R.id.messages_recycler_view);
        messages_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        messages_recycler_view.setVisibility(View.GONE);
        addRecycleViewDivider(messages_recycler_view, R.drawable.custom_divider_small, getContext());

        // Both calls only start asynchronous work, so the view is returned before either list is
        // filled.
        initBilling();
        readDonationMessages();
        return view;
    }

    /**
     * Gives DonationHelper a callback that replaces the message adapter with whatever list it
     * receives.
     */
    private void readDonationMessages() {
        DonationHelper.readMessages(new DonationHelper.onReadCallback() {
            @Override
            public void onRead(List<DonationMessage> list) {
                reloadListHolder(list);
            }
        });
    }

    /**
     * Builds a fresh adapter from the whole list on every read instead of updating the old one,
     * then shows the message list in place of its loading frame.
     */
    private void reloadListHolder(List<DonationMessage> list) {
        mAdapter = new DonationMessageListAdapter(list);
        mAdapter = new DonationMessageListAdapter(list);
        messages_recycler_view.setAdapter(mAdapter);
        messages_recycler_view.setVisibility(View.VISIBLE);
        loading_recycler_frame.setVisibility(View.GONE);
    }

    /**
     * Row for one donation message: author, price, date, message and reply frames, plus a menu
     * button whose popup offers reporting the message.
     */
    public class DonationMessageListHolder extends RecyclerView.ViewHolder {
        private final ViewGroup list_item_message_frame_view;
        private final TextView list_item_message_text_view;
        private final ViewGroup list_item_reply_message_frame_view;
        private final TextView list_item_reply_message_text_view;
        private final ImageButton list_item_menu_button;
        private final TextView list_item_username_text_view;
        private final TextView list_item_purchase_text_view;
        private final TextView list_item_timestamp_text_view;
        /**
         * The message last bound; the menu callback reads it at click time, so a recycled row
         * reports the message it now shows.
         */
        DonationMessage mDonationMessage;

        public DonationMessageListHolder(View view) {
            super(view);

            list_item_username_text_view = (TextView) view.findViewById(R.id.list_item_username_text_view);
            list_item_purchase_text_view = (TextView) view.findViewById(R.id.list_item_purchase_text_view);
            list_item_message_frame_view = (ViewGroup) view.findViewById(R.id.list_item_message_frame_view);
            list_item_message_text_view = (TextView) view.findViewById(R.id.list_item_message_text_view);
            list_item_reply_message_frame_view = (ViewGroup) view.findViewById(R.id.list_item_reply_message_frame_view);
            list_item_reply_message_text_view = (TextView) view.findViewById(R.id.list_item_reply_message_text_view);
            list_item_timestamp_text_view = (TextView) view.findViewById(R.id.list_item_timestamp_text_view);
            list_item_menu_button = (ImageButton) view.findViewById(R.id.list_item_menu_button);
        }

        public void bind(DonationMessage donationMessage, DonationMessageListAdapter adapter) {
            if( Utils.isNull(donationMessage) ) {
                return;
            }
            mDonationMessage = donationMessage;

            // Passes the anonymous title to StringUtils.coalesce as the fallback for the author
            // name.
            list_item_username_text_view.setText(
                    StringUtils.coalesce(mDonationMessage.getAuthorName(),
                            getString(R.string.anonymous_title)));

            // A non-blank price gets a plus sign, so "1.99" becomes "+1.99"; a blank or null price
            // leaves the text empty.
            list_item_purchase_text_view.setText(
                    !StringUtils.isNullOrBlank(mDonationMessage.getSkuPrice())
                            ? String.format("+%s", mDonationMessage.getSkuPrice())
                            : StringUtils.EMPTY_STRING);

            list_item_timestamp_text_view.setText(
                    DateUtils.getDateFormatted(mDonationMessage.getDate()));

            // The trimmed text decides visibility, so a message of only spaces hides its frame;
            // the reply below follows the same rule.
            String message_str = StringUtils.trim(mDonationMessage.getMessage());
            list_item_message_text_view.setText(message_str);
            list_item_message_frame_view.setVisibility(StringUtils.isNullOrBlank(message_str)
                            ? View.GONE : View.VISIBLE);

            String reply_message_str = StringUtils.trim(mDonationMessage.getReplyMessage());
            list_item_reply_message_text_view.setText(reply_message_str);
            list_item_reply_message_frame_view.setVisibility(StringUtils.isNullOrBlank(reply_message_str)
                    ? View.GONE : View.VISIBLE);

            // The listener is set again on each bind because holders are reused across positions.
            updateContextMenu();
        }

        private void updateContextMenu() {
            if( Utils.isNull(list_item_menu_button) ) {
                return;
            }
            list_item_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( Utils.isNull(getContext()) ) {
                        return;
                    }
                    // The menu is built fresh from the menu resource on every click.
                    MenuBuilder menu_builder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    inflater.inflate(R.menu.menu_donation_list, menu_builder);
                    List<? extends MenuItem> menu_item_list = menu_builder.getVisibleItems();
                    // Forces the report entry visible among the inflated items.
                    for(MenuItem menu_item : menu_item_list) {
                        if( menu_item.getItemId() == R.id.menu_report_item ) {
                            menu_item.setVisible(true);
                        }
                    }
                    // Anchors the popup at the pressed button and forces icons to show beside the
                    // entries.
                    MenuPopupHelper option_menu = new MenuPopupHelper(getContext(), menu_builder, view);
                    option_menu.setForceShowIcon(true);

                    // Set Item Click Listener
                    menu_builder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            // Only the report entry has an action: it passes the bound message and
                            // the context to ReportViolationHelper.
                            switch (item.getItemId()) {
                                case R.id.menu_report_item:
                                    ReportViolationHelper.reportDonationMessage(mDonationMessage,
                                            getContext());
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) { }
                    });

                    // Display the menu
                    option_menu.show();
                }
            });
        }
    }

    /**
     * Adapter over the list given at construction; getItemCount calls size on it directly, so the
     * list passed in must not be null.
     */
    public class DonationMessageListAdapter extends RecyclerView.Adapter<DonationMessageListHolder> {
        private List<DonationMessage> mDonationMessages;
        private boolean mReadOnly;

        public DonationMessageListAdapter(List<DonationMessage> records) {
            mDonationMessages = records;
        }

        @Override
        public DonationMessageListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_donation_message, parent, false);
            return new DonationMessageListHolder(view);
        }

        @Override
        public void onBindViewHolder(DonationMessageListHolder holder, int position) {
            DonationMessage donationMessage = mDonationMessages.get(position);
            holder.bind(donationMessage, this);
        }

        @Override
        public int getItemCount() {
            return mDonationMessages.size();
        }

        public void setDonationMessages(List<DonationMessage> records) {
            mDonationMessages = records;
        }

        /**
         * Removes one message and notifies both the removal and a change from i onward, so the
         * rows that moved up are bound again at their new positions.
         */
        public void removeAt(int i) {
            mDonationMessages.remove(i);
            notifyItemRemoved(i);
            notifyItemRangeChanged(i, mDonationMessages.size());
        }
    }

    /**
     * After a purchase, asks the buyer for an optional name and message and writes them as a
     * DonationMessage keyed by the order id; orderId and skuPrice come from the purchase listener.
     */
    private void showInputMessageDialog(String orderId, String skuPrice) {
        if( Utils.isNull(getContext()) ) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if( Utils.isNull(inflater) ) {
            return;
        }
        View layout = inflater.inflate(R.layout.dialog_donation_message, null);
        final TextView user_name_title_text_view = (TextView)layout.findViewById(R.id.user_name_title_text_view);
        final TextView user_name_text_view = (TextView)layout.findViewById(R.id.user_name_text_view);
        final TextView message_text_view = (TextView)layout.findViewById(R.id.message_text_view);
        final CheckBox anonymous_check_box = (CheckBox)layout.findViewById(R.id.anonymous_check_box);
        // Starts as anonymous, so the name label and field begin hidden to match the checked box.
        anonymous_check_box.setChecked(true);
        user_name_title_text_view.setVisibility(View.GONE);
        user_name_text_view.setVisibility(View.GONE);

        // create() is used rather than show() so that the view, icon and buttons can be set before
        // UIUtils.showDialog displays the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();

        alertDialog.setTitle(R.string.donation_title);
        alertDialog.setView(layout);
        alertDialog.setIcon(R.mipmap.ic_launcher_foreground);
        anonymous_check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Both views follow the box inversely: checked hides the name label and field,
                // unchecked shows them.
                user_name_title_text_view.setVisibility(checked ? View.GONE : View.VISIBLE);
                user_name_text_view.setVisibility(!checked ? View.VISIBLE : View.GONE);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.donation_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String author_name = user_name_text_view.getText().toString();
                // When anonymous is checked, any typed name is discarded and an empty author name
                // is stored.
                if( anonymous_check_box.isChecked() ) {
                    author_name = StringUtils.EMPTY_STRING;
                }
                String message = message_text_view.getText().toString();

                // The key is DonationHelper.prepareKeyString applied to the order id, the reply
                // starts empty and the time is the moment OK is pressed.
                DonationMessage donationMessage = new DonationMessage(
                        DonationHelper.prepareKeyString(orderId),
                        skuPrice,
                        author_name,
                        message,
                        StringUtils.EMPTY_STRING,
                        Calendar.getInstance().getTime());
                DonationHelper.writeMessage(donationMessage);
            }
        });
        // Cancel only dismisses the dialog; nothing is written.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.donation_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        UIUtils.showDialog(alertDialog);
        UIUtils.setDialogBackground(alertDialog, R.color.dialog_background);
    }

    /**
     * Builds the BillingClient with the purchase listener and starts its connection; with no
     * context it returns and no client is created.
     */
    private void initBilling() {
        if( Utils.isNull(getContext()) ) {
            return;
        }
        mBillingClient = BillingClient.newBuilder(getContext())
            .setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
                    // 0 is BillingResponseCode.OK; only the first purchase in the list is handled.
                    if (responseCode.getResponseCode() == 0 && !Utils.isNull(purchases)) {
                        final Purchase purchase = purchases.get(0);
                        if( Utils.isNull(purchase) ) {
                            return;
                        }
                        // Consuming the purchase lets the same one-time product be bought again.
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            }
                        });

                        // The product id from the purchase is matched against mSkuDetailsList to
                        // get its localized price; if details were not loaded or the id is
                        // unknown, no message dialog appears, although consumption has already
                        // been requested.
                        List<String> skus = purchase.getSkus();
                        if( Utils.isNull(skus) || skus.isEmpty() ) {
                            return;
                        }
                        final SkuDetails skuDetails = getSkuById(skus.get(0));
                        if( Utils.isNull(skuDetails) ) {
                            return;
                        }
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                showInputMessageDialog(purchase.getOrderId(), skuDetails.getPrice());
                            }
                        });
                    }
                }
        }).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a setup answered with OK requests product details; otherwise the products
                // loading frame stays visible.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    /**
     * Requests details for ten one-time in-app product ids in a single asynchronous call.
     */
    private void querySkuDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<> ();
        skuList.add("sd_0");
        skuList.add("sd_1");
        skuList.add("sd_2");
        skuList.add("sd_3");
        skuList.add("sd_4");
        skuList.add("sd_5");
        skuList.add("sd_6");
        skuList.add("sd_7");
        skuList.add("sd_8");
        skuList.add("sd_9");
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList) {
                    // On any other response code the product area and its loading frame are left
                    // as they were.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (!Utils.isNull(skuDetailsList)) {
                            // A null list in an OK response adds nothing, yet updateSkuDetailsUI
                            // still runs and returns after clearing the empty area.
                            mSkuDetailsList.addAll(skuDetailsList);
                        }
                        final SupportDevelopmentFragment fragment = SupportDevelopmentFragment.this;
                        fragment.getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                // View changes go through runOnUiThread, which runs them at once
                                // when already on the UI thread and posts them otherwise.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateSkuDetailsUI();
                                    }
                                });
                            }
                        });
                    }
                }
        });
    }

    /**
     * Rebuilds the product rows from mSkuDetailsList; clearing first keeps repeated calls from
     * stacking rows. With an empty list it returns after clearing, leaving the loading frame shown
     * and the product area hidden.
     */
    private void updateSkuDetailsUI() {
        sku_frame_view.removeAllViews();
        if (Utils.isNull(mSkuDetailsList) || mSkuDetailsList.size() == 0) {
            return;
        }
        for (SkuDetails skuDetail : mSkuDetailsList) {
            View view = getLayoutInflater().inflate(R.layout.title_sku_item, null);
            TextView skuPriceTextView = view.findViewById(R.id.sku_price_text_view);
            TextView skuNameTextView = view.findViewById(R.id.sku_name_text_view);
            skuPriceTextView.setText(skuDetail.getPrice());
            skuNameTextView.setText(skuDetail.getDescription());
            // The product id stored as the tag is read back by the click listener to choose what
            // to buy.
            view.setTag(skuDetail.getSku());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchBilling(view.getTag().toString());
                }
            });
            sku_frame_view.addView(view);
        }
        sku_frame_view.setVisibility(View.VISIBLE);
        // Once the rows exist, the products loading frame gives way to them.
        loading_frame.setVisibility(View.GONE);
    }

    /**
     * Same search as getSkuById, but a null id returns null before the loop.
     */
    private SkuDetails getSkuDetailsById(String skuItemId) {
        if (Utils.isNull(skuItemId) ) {
            return null;
        }
        for (SkuDetails skuDetail : mSkuDetailsList) {
            if (skuItemId.equals(skuDetail.getSku())) {
                return skuDetail;
            }
        }
        return null;
    }

    /**
     * Checks the id and finds its details inside the activity callback, then starts the purchase
     * flow on that activity; the outcome arrives in the PurchasesUpdatedListener set in
     * initBilling.
     */
    private void launchBilling(final String skuId) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if (StringUtils.isNullOrBlank(skuId)) {
                    return;
                }
                SkuDetails skuDetails = getSkuDetailsById(skuId);
                if (Utils.isNull(skuDetails)) {
                    return;
                }
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                mBillingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
