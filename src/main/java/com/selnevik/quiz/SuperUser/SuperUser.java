/*
 * An activity holding a Companion instance and two static fields: a refresh interval of 500 and an
 * access flag read from AppSettings when the class is initialized.
 */
package com.selnevik.quiz.SuperUser;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppSettings;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SuperUser extends AppCompatActivity {

    public static final Companion companion = new Companion(null);
    private static int refreshIntervalMs = 500;
    /**
     * Read once at class initialization, so later changes to the setting do not update this flag.
     */
    private static boolean hasAdminAccess = AppSettings.INSTANCE.isGermanLiechtenstein();

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }


}
