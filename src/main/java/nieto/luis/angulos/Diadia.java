/*
 * Android screen that only shows the activity_diadia layout when it is created.
 */
package nieto.luis.angulos;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Diadia extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires the base onCreate call, and leaving it out throws at runtime.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diadia);
    }
}
