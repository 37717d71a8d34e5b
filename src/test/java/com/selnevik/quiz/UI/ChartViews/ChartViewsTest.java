package com.selnevik.quiz.UI.ChartViews;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.category.LevelStats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The charts' rules: the all-levels chart's thinning and the distribution's better-than percent. */
@RunWith(RobolectricTestRunner.class)
public class ChartViewsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void allLevelsChartDropsTenPointsAtATimeUntilTheyAreTenDpApart() throws Exception {
        ChartViewAllLevels chart = new ChartViewAllLevels(ctx, null);
        ArrayList<LevelStats> levels = new ArrayList<>();
        for (int i = 1; i <= 50; i++) {
            LevelStats l = new LevelStats();
            l.setLevel(i);
            l.setAverageElo(1000 + i);
            levels.add(l);
        }
        chart.setLevels(levels, 1f);
        chart.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 320, 200);
        chart.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)));

        // 50 points of 6 px radius on 320 px are 6.4 px apart: 40, 30, 20 are still too close, 10 fit
        Field f = ChartViewAllLevels.class.getDeclaredField("datapoints");
        f.setAccessible(true);
        List<?> kept = (List<?>) f.get(chart);
        assertEquals(10, kept.size());

        // ten points or fewer are all kept, however close they are
        chart.setLevels(new ArrayList<>(levels.subList(0, 5)), 1f);
        chart.layout(0, 0, 40, 200);
        chart.draw(new Canvas(Bitmap.createBitmap(40, 200, Bitmap.Config.ARGB_8888)));
        assertEquals(5, ((List<?>) f.get(chart)).size());
    }

    @Test
    public void betterThanPercentWithNoFetchedDataUsesTheDefaultPlayers() {
        RatingDistribution chart = new RatingDistribution(ctx, null);
        // 1450 (the default marker): 2902 of the 5060 default players rate lower
        assertEquals(57, chart.getBetterThanPercentOfUserRating());
        chart.updateUserRating(700, false);
        assertEquals(0, chart.getBetterThanPercentOfUserRating());
        // above everyone still reads 99, never 100
        chart.updateUserRating(3000, false);
        assertEquals(99, chart.getBetterThanPercentOfUserRating());
        // no players at all: nobody rates lower
        chart.setData(new int[][]{{1000, 0}}, false);
        assertEquals(0, chart.getBetterThanPercentOfUserRating());
    }
}
