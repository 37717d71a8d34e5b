package com.selnevik.quiz.MGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.category.Question;
import app.core.AppSettings;
import app.dialog.ImgLicenceDialog;
import com.selnevik.quiz.Game;
import com.selnevik.quizPro.R;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.AppStart;
import host.ModeTaps;

/**
 * The image questions, their pictures fetched over HTTP from the media stand-in: four answer
 * pictures, the right one tapped and rated; the question picture tapped for its licence.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pictures' pixels are decoded
public class ImageQuestionTest {

    private static final int[] IMAGES = {R.id.imgAnswer1, R.id.imgAnswer2, R.id.imgAnswer3, R.id.imgAnswer4};

    @Test
    public void answerPicturesAreTappedAndRatedAndTheQuestionPictureShowsItsLicence() throws Exception {
        AppStart.startServer();
        Game game = ModeTaps.launch();

        // Physics: four different pictures; the red one (the longest wavelength) is right.
        Question q = shownInCategory(game, "Physics", Question::isImageReverse);
        Set<Integer> colours = new HashSet<>();
        ImageView red = null;
        for (int id : IMAGES) {
            ImageView image = game.findViewById(id);
            int colour = centre(image);
            colours.add(colour);
            red = colour == Color.RED ? image : red;
        }
        assertEquals(4, colours.size());
        assertNotNull(red);
        double before = AppSettings.instance.getUserRating();
        ModeTaps.tap(red);
        ModeTaps.settle();
        assertTrue(AppSettings.instance.getUserRating() > before);
        assertNotEquals(q.getCloudId(), game.getGameLogic().getCurrentQuestion().getCloudId()); // the next one comes

        // Art: the question picture, tapped, shows its credit.
        ModeTaps.tap(game.findViewById(R.id.btnCloseCategoryMode));
        ModeTaps.settle();
        shownInCategory(game, "Art", Question::isImage);
        ImageView picture = game.findViewById(R.id.imgQuestion);
        assertEquals(Color.rgb(255, 200, 0), centre(picture)); // orange.png
        ModeTaps.tap(picture);
        DialogFragment licence = (DialogFragment) game.getSupportFragmentManager()
                .findFragmentByTag(ImgLicenceDialog.getDialogTag());
        assertNotNull(licence);
        assertEquals("Jane Doe", text(licence, R.id.txtAttributee));
        assertEquals("© Jane Doe / CC BY 4.0", text(licence, R.id.txtLicenceLink));
    }

    /**
     * Mode, Category, the category's row, then its questions answered until one of the kind is
     * shown (an image question comes between text questions, once its pictures are in).
     */
    private static Question shownInCategory(Game game, String category, Predicate<Question> kind) throws Exception {
        ModeTaps.chooseMode(game, R.string.Category);
        ModeTaps.settle();
        ModeTaps.tap(ModeTaps.withText(game.getGameLogic().getInfoLayout(), category));
        ModeTaps.settle();
        for (int i = 0; i < 12; i++) {
            Question q = game.getGameLogic().getCurrentQuestion();
            if (kind.test(q)) {
                return q;
            }
            game.findViewById(R.id.llAnswer1).performClick();
            ModeTaps.settle();
        }
        throw new AssertionError("no image question in " + category);
    }

    /** The colour at the centre of the picture that the view shows. */
    private static int centre(ImageView view) {
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }
}
