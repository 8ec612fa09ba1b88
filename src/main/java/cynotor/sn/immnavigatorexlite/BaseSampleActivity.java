/*
 * Abstract activity base that gives subclasses one shared Random; its onCreate only delegates to
 * the superclass.
 */
package cynotor.sn.immnavigatorexlite;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

public abstract class BaseSampleActivity extends AppCompatActivity {
    protected static final Random RANDOM = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
