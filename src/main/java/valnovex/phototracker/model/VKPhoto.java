/*
 * Describes one size variant of an image as a pixel height and a URL, and picks a large, medium or
 * small variant from a list. Each picker first sorts the caller's list in place by ascending
 * height, then takes its last, middle or first entry; an empty or null list gives null.
 */
package valnovex.phototracker.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valnovex.phototracker.utils.ListUtils;

public class VKPhoto implements Serializable {

    private int mHeight;
    private String mUrl;

    public int getHeight() {
        return mHeight;
    }
    public void setHeight(int height) {
        mHeight = height;
    }

    public String getUrl() {
        return mUrl;
    }
    public void setUrl(String url) {
        mUrl = url;
    }

    public VKPhoto(int height, String url) {
        mHeight = height;
        mUrl = url;
    }

    public static void sortVKPhotos(List<VKPhoto> vkPhotos) {
        // sort list
        Collections.sort(vkPhotos, new Comparator<VKPhoto>() {
            @Override
            public int compare(VKPhoto o1, VKPhoto o2) {
                // The int heights are widened to long for the comparison. Collections.sort is
                // stable, so entries of equal height keep their relative order.
                return Long.compare(o1.mHeight, o2.mHeight);
            }
        });
    }

    public static String getVKSrc_large(List<VKPhoto> vkPhotos) {
        if (ListUtils.isEmpty(vkPhotos))
            return null;
        // take last
        sortVKPhotos(vkPhotos);
        // After the ascending sort the last entry is the tallest.
        return ListUtils.getLast(vkPhotos).getUrl();
    }

    public static String getVKSrc_medium(List<VKPhoto> vkPhotos) {
        if (ListUtils.isEmpty(vkPhotos))
            return null;
        // take middle
        sortVKPhotos(vkPhotos);
        // The index uses integer division: heights 75, 130, 604, 807 give index 4 / 2 = 2, which
        // is height 604. With a single photo, all three pickers return the same URL.
        return vkPhotos.get(vkPhotos.size() / 2).getUrl();
    }

    public static String getVKSrc_small(List<VKPhoto> vkPhotos) {
        if (ListUtils.isEmpty(vkPhotos))
            return null;
        // take first
        sortVKPhotos(vkPhotos);
        return ListUtils.getFirst(vkPhotos).getUrl();
    }
}
