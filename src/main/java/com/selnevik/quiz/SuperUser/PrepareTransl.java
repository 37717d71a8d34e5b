/*
 * An empty activity whose single static Companion instance is built by the constructor that takes
 * a DefaultConstructorMarker and delegates to the private constructor.
 */
package com.selnevik.quiz.SuperUser;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PrepareTransl extends AppCompatActivity {

    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
