// Stand-in for fr.ganfra.materialspinner.MaterialSpinner (not served): the AppCompatSpinner that the library's view extends, without its hint and floating label.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class MaterialSpinner extends AppCompatSpinner {
    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
