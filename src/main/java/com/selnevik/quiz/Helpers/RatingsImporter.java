/*
 * Background task, run through AppUtils.runInBackground, that parses the level stats string
 * received from the other edition and inserts each level into the quiz database. Records are
 * separated by "§" and fields by commas. A record is used only when it has exactly six integer
 * fields, in the order level, average Elo, intra-level high score, end-of-level score, total end
 * score and times played. Example: "3,1150,40,25,300,7" inserts level 3.
 */
package com.selnevik.quiz.Helpers;

import app.category.LevelStats;
import app.core.QuizDatabase;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class RatingsImporter extends Lambda<Unit> implements Function0<Unit> {
    final Context context;
    final String ratings;

    public final void importRatings() {
        final QuizDatabase dbActivity = new QuizDatabase(context.getApplicationContext());
        dbActivity.open();
        String[] rats = (String[]) StringsKt.split(ratings, new String[]{"§"}, false, 0).toArray(new String[0]);
        for (String s : rats) {
            String[] data = (String[]) StringsKt.split(s, new String[]{","}, false, 0).toArray(new String[0]);
            // Records with any other field count are skipped silently. A non-integer field throws
            // inside the try, so only that record is lost and the loop goes on.
            if (data.length == 6) {
                try {
                    LevelStats ls = new LevelStats();
                    ls.setLevel(Integer.parseInt(data[0]));
                    ls.setAverageElo(Integer.parseInt(data[1]));
                    ls.setIntraLevelHighScore(Integer.parseInt(data[2]));
                    ls.setEndOfLevelScore(Integer.parseInt(data[3]));
                    ls.setTotalEndScore(Integer.parseInt(data[4]));
                    ls.setNumberPlayedIL(Integer.parseInt(data[5]));
                    dbActivity.insertLevel(ls);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Unit invoke() {
        importRatings();
        return Unit.INSTANCE;
    }

    RatingsImporter(Context context, String str) {
        // Arity 0 matches Function0.
        super(0);
        this.context = context;
        this.ratings = str;
    }
}
