/*
 * Orders users by their most recent message exchanged with the current user, newest first. Each
 * user is wrapped in a UserSort with the timestamp from MessageDbHelper, and the wrappers are
 * sorted and unwrapped into a new list.
 */
package valnovex.phototracker.others;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.Utils;

public class UserSort {

    private User mUser;
    private long mLastMessageTimeStamp;

    public UserSort(User user, long lastMessageTimeStamp) {
        mUser = user;
        mLastMessageTimeStamp = lastMessageTimeStamp;
    }

    public long getLastMessageTimeStamp() {
        return mLastMessageTimeStamp;
    }

    public User getUser() { return mUser; }

    /**
     * Returns a new list and leaves the input unchanged. If users or the current user is null, the
     * result is empty.
     */
    public static List<User> sort(List<User> users, Context context) {

        List<User> result = new ArrayList<>();

        User currentUser = CurrentUser.get(context).getCurrentUser();

        List<UserSort> data = new ArrayList<>();
        if ((!Utils.isNull(users)) && (!Utils.isNull(currentUser)) && (!Utils.isNull(context))) {
            for (User user: users) {
                data.add(new UserSort(user, MessageDbHelper.get(context).getLastMessageTimeStamp(currentUser.getUUID(), user.getUUID(), 0L)));
            }

            // Collections.sort is stable, so users with equal timestamps keep their input order.
            Collections.sort(data, new UserWithOptionsComparator());

            for (UserSort item: data) {
                result.add(item.getUser());
            }
        }
        return result;
    }

    public static class UserWithOptionsComparator implements Comparator<UserSort> {
        @Override
        public int compare(UserSort left, UserSort right) {
            int result = compare(left.getLastMessageTimeStamp(), right.getLastMessageTimeStamp());
            if (result == 0) {
                result = compare(left.getLastMessageTimeStamp(), right.getLastMessageTimeStamp());
            }
            return result;
        }

        private int compare(long left, long right) {
            // The arguments are swapped to sort in descending order. For example, timestamps 100,
            // 300 and 200 come out as 300, 200, 100.
            return Long.compare(right, left);
        }

    }

}
