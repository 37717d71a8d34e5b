package com.selnevik.quiz.SuperUser;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The super-user question search that AppUtils.showSearchPicker opens with the extra "search".
 * Like the other super-user screens it has no body of its own.
 */
public final class Search extends AppCompatActivity {
}
