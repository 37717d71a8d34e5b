/*
 * Keeps one TextView per answer verdict (Correct, WA1, WA2, WA3) and records which verdict each of
 * four slots holds. bindView sets a verdict's view and a slot's verdict together. getViewFor and
 * getSlotState read them back, and give null for anything unbound. The two setters replace a view
 * without touching any slot.
 */
package app.ui;

import android.widget.TextView;

import app.category.Answer;

public final class ResultTextViews {

    private TextView correctView = null;
    private TextView wrongView1 = null;
    private TextView wrongView2 = null;
    private TextView wrongView3 = null;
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

    public final TextView getViewFor(Answer.Verdict verdict) {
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
     * Unlike bindView, this records no slot, so getSlotState does not reflect a view set here.
     */
    public final void setWrongView1(TextView wrongView1) { this.wrongView1 = wrongView1; }

    public final void setCorrectView(TextView correctView) { this.correctView = correctView; }

    /**
     * verdict is 0 for Correct or 1–3 for WA1–WA3; slot is the slot (1–4). bindView(v, 2, 3) sets
     * wrongView2 to v and slot 3 to WA2. Rebinding a verdict replaces its view, but the old
     * slot keeps its verdict.
     */
    public final void bindView(TextView view, int verdict, int slot) {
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
