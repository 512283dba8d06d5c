/*
 * Holds one MailRU photo as decoded by Gson, with each field filled from the JSON key named in its
 * SerializedName, and adapts it to BasePhoto. The URL getters fall back from larger to smaller
 * image sizes. The class is Serializable, and so is its MailRUTargetAlbum field.
 */
package valnovex.phototracker.mailru;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import valnovex.phototracker.model.BasePhoto;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.utils.StringUtils;

public class MailRUPhoto implements Serializable, BasePhoto {

    @SerializedName("pid")
    private String m_pid;

    @SerializedName("aid")
    private String m_aid;

    @SerializedName("owner")
    private String m_owner;

    @SerializedName("src")
    private String m_src;

    @SerializedName("src_big")
    private String m_src_big;

    @SerializedName("src_small")
    private String m_src_small;

    @SerializedName("created")
    private String m_created;

    @SerializedName("title")
    private String m_title;

    /**
     * Nested JSON object that holds the album link.
     */
    @SerializedName("target_album")
    private MailRUTargetAlbum m_target_album;

    public MailRUPhoto() {
    }

    public String get_pid() {
        return m_pid;
    }

    public void set_pid(String m_pid) {
        this.m_pid = m_pid;
    }

    public String get_aid() {
        return m_aid;
    }

    public void set_aid(String m_aid) {
        this.m_aid = m_aid;
    }

    public String get_owner() {
        return m_owner;
    }

    public void set_owner(String m_owner) {
        this.m_owner = m_owner;
    }

    public String get_src() {
        return m_src;
    }

    public void set_src(String m_src) {
        this.m_src = m_src;
    }

    public String get_src_small() {
        return m_src_small;
    }

    public void set_src_small(String m_src_small) {
        this.m_src_small = m_src_small;
    }

    public String get_src_big() {
        return m_src_big;
    }

    public void set_src_big(String m_src_big) {
        this.m_src_big = m_src_big;
    }

    public String get_created() {
        return m_created;
    }

    public void set_created(String m_created) {
        this.m_created = m_created;
    }

    public String get_title() {
        return m_title;
    }

    public void set_title(String m_title) {
        this.m_title = m_title;
    }

    public MailRUTargetAlbum getM_target_album() {
        return m_target_album;
    }

    public void setM_target_album(MailRUTargetAlbum m_target_album) {
        this.m_target_album = m_target_album;
    }

    @Override
    public String toString() {
        // Returns the title, which is null when the JSON had none.
        return m_title;
    }

    public String getOriginalPhotoUrl() {
        // Tries src_big, then src, then src_small, in the order passed to StringUtils.coalesce.
        return StringUtils.coalesce(m_src_big, m_src, m_src_small);
    }

    public String getMediumPhotoUrl() {
        // The same fallback without the big size: src first, then src_small.
        return StringUtils.coalesce(m_src, m_src_small);
    }

    private String getSmallPhotoUrl() {
        return StringUtils.coalesce(m_src_small);
    }

    // BasePhoto interface
    @Override
    public String getName() {
        // Both getName and getFlickrPhotoid answer with the MailRU pid, so BasePhoto code sees the
        // pid as both the name and the photo id.
        return get_pid();
    }

    @Override
    public String getFlickrPhotoid() {
        return get_pid();
    }

    @Override
    public String getComment() {
        // The title serves as the comment.
        return get_title();
    }

    @Override
    public Translation getCommentTranslated() {
        // No translation is kept, and the setter below discards its argument, so this always
        // returns null.
        return null;
    }

    @Override
    public void setCommentTranslated(Translation commentTranslated) {

    }

}
