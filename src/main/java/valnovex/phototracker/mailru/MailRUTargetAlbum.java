/*
 * Gson-mapped holder for the link of a photo's target album, read from the JSON key link.
 */
package valnovex.phototracker.mailru;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class MailRUTargetAlbum implements Serializable {

    @SerializedName("link")
    private String mLink;

    public MailRUTargetAlbum() {
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

}
