/*
 * Pairs an avatar ImageView with an integer rank. Both start as null and 0 and change only through
 * their setters.
 */
package app.category;

import android.widget.ImageView;

public final class ProfileImage {
    private ImageView avatarView;
    private int rank;

    public final ImageView getAvatarView() {
        return this.avatarView;
    }

    public final int getRank() {
        return this.rank;
    }

    public final void setAvatarView(ImageView avatarView) {
        this.avatarView = avatarView;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }
}
