/*
 * Keeps one ImageView per answer verdict (Correct, WA1, WA2, WA3) and records which verdict each
 * of four slots holds. bindView fills both in one call. getViewFor finds a view by verdict, and
 * getSlotState reads a slot's verdict. Unbound views and slots read back as null.
 */
package app.ui;

import android.widget.ImageView;

import app.category.Answer;

public final class ResultImageViews {

    private ImageView correctView = null;
    private ImageView wrongView1 = null;
    private ImageView wrongView2 = null;
    private ImageView wrongView3 = null;
    private Answer.Verdict slot1State;
    private Answer.Verdict slot2State;
    private Answer.Verdict slot3State;
    private Answer.Verdict slot4State;

    /**
     * Slot numbers outside 1–4 are ignored, so nothing is recorded for them.
     */
    private void setSlotState(Answer.Verdict verdict, int i) {
        if (i == 1) {
            this.slot1State = verdict;
        } else if (i == 2) {
            this.slot2State = verdict;
        } else if (i == 3) {
            this.slot3State = verdict;
        } else if (i == 4) {
            this.slot4State = verdict;
        }
    }

    public final ImageView getViewFor(Answer.Verdict verdict) {
        if (verdict == Answer.Verdict.Correct) {
            return this.correctView;
        }
        if (verdict == Answer.Verdict.WA1) {
            return this.wrongView1;
        }
        if (verdict == Answer.Verdict.WA2) {
            return this.wrongView2;
        }
        // Any other verdict, including null, gives null.
        return verdict == Answer.Verdict.WA3 ? this.wrongView3 : null;
    }

    public final Answer.Verdict getSlotState(int i) {
        if (i == 1) {
            return this.slot1State;
        }
        if (i == 2) {
            return this.slot2State;
        }
        if (i == 3) {
            return this.slot3State;
        }
        // Slots outside 1–4, and slots never bound, give null.
        return i == 4 ? this.slot4State : null;
    }

    /**
     * verdict is 0 for Correct or 1–3 for WA1–WA3, and slot is the slot. bindView(v, 1, 4) stores
     * v as wrongView1 and marks slot 4 as WA1.
     */
    public final void bindView(ImageView view, int verdict, int slot) {
        // A verdict code outside 0–3 stores no view and marks no slot.
        if (verdict == 0) {
            this.correctView = view;
            setSlotState(Answer.Verdict.Correct, slot);
        } else if (verdict == 1) {
            this.wrongView1 = view;
            setSlotState(Answer.Verdict.WA1, slot);
        } else if (verdict == 2) {
            this.wrongView2 = view;
            setSlotState(Answer.Verdict.WA2, slot);
        } else if (verdict == 3) {
            this.wrongView3 = view;
            setSlotState(Answer.Verdict.WA3, slot);
        }
    }
}
