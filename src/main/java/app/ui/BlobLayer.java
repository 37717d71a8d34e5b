/*
 * Contract for an animated blob background layer: adding blobs by difficulty or a single dark
 * blob, removing, clearing and counting them, lifecycle and tick hooks, and refreshing the
 * background.
 */
package app.ui;

import app.category.ProgressMeter;

import com.selnevik.quiz.MGame.GameLogic;

public interface BlobLayer {
    void addBlobForDifficulty(GameLogic.Difficulty diff, int streak);

    void addDarkBlob();

    void clearBlobs();

    int getBlobCount();

    void onPause();

    void onResume();

    void onStateChanged(ProgressMeter state);

    void onTick(int ticks);

    void onDestroy();

    void removeLastBlob();

    void setLevel(int level);

    void setPaused(boolean paused);

    void resetLayer();

    void updateBackground();

    /**
     * Blob sizes, largest first.
     */
    public static enum BlobSize {
        Big,
        Medium,
        Small,
        Tiny;

        private BlobSize() {
        }
    }
}
