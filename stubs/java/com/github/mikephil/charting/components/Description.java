// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: the chart's
// description text. Only its switch is used, to hide it, so this stand-in never draws one.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
