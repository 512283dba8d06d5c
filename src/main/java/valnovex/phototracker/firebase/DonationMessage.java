package valnovex.phototracker.firebase;

import java.util.Date;

/**
 * A supporter's message shown in the support-development list, stored under its key (derived from
 * the purchase order id) in the donation messages store. The reply is written by the developer.
 */
public class DonationMessage {

    private String mKey;
    private String mSkuPrice;
    private String mAuthorName;
    private String mMessage;
    private String mReplyMessage;
    private Date mDate;

    public DonationMessage(String key, String skuPrice, String authorName, String message,
                           String replyMessage, Date date) {
        mKey = key;
        mSkuPrice = skuPrice;
        mAuthorName = authorName;
        mMessage = message;
        mReplyMessage = replyMessage;
        mDate = date;
    }

    public String getKey() {
        return mKey;
    }

    public String getSkuPrice() {
        return mSkuPrice;
    }

    public String getAuthorName() {
        return mAuthorName;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getReplyMessage() {
        return mReplyMessage;
    }

    public Date getDate() {
        return mDate;
    }
}
