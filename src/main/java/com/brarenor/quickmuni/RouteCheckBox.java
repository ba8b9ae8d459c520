/*
 * A checkable row for one route. It inflates checkbox_row into itself, builds a small route icon,
 * and hands all Checkable state to the inner CheckBox. A click anywhere on the row toggles that
 * box. setText adds direction labels to the text container, and setTypeface and setTextColor
 * restyle every label there. The prediction field starts at 0.
 */
package com.brarenor.quickmuni;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class RouteCheckBox extends LinearLayout implements Checkable {

    final CheckBox box;

    final LinearLayout text;

    public String route;

    public String route_name;

    public long prediction;

    final ArrayList<TextView> directions = new ArrayList<TextView>();

    final TextView icon_unpicked;

    public RouteCheckBox(StreetCorner s, Context context, String route, String route_name) {
        super(context);
        // Inflating with this as root attaches the layout's views as children, which the
        // findViewById calls below depend on.
        inflate(context, R.layout.checkbox_row, this);
        this.route = route;
        this.route_name = route_name;
        prediction = 0;
        box = (CheckBox) super.findViewById(R.id.checkbox);
        text = (LinearLayout) super.findViewById(R.id.checkbox_directions);

        icon_unpicked = (TextView) super.findViewById(R.id.checkbox_icon);

        MainActivity.buildRouteIcon( s.agency, icon_unpicked, route_name, MainActivity.ICON_SMALL, false);

        // Every row shares the one static wrap_content LayoutParams instance.
        setLayoutParams(sLayoutSingleCheck);
        // With the inner box not focusable, the row rather than the box takes focus.
        box.setFocusable(false);

        // the click target here is very small, so let's enlarge the hit region.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    static LinearLayout.LayoutParams sLayoutSingleCheck = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Each string becomes a TextView padded 5 px on the left and is appended to the text container
     * in list order.
     */
    public void setText(ArrayList<String> directions) {
        this.directions.clear();
        for (String dir : directions) {
            TextView direction = new TextView(box.getContext());
            direction.setPadding(5, 0, 0, 0);
            direction.setText(dir);
            text.addView(direction);
        }
    }

    /**
     * style is a Typeface style such as Typeface.BOLD. With a null family, the default font is
     * used in that style.
     */
    public void setTypeface(int style) {
        // Only the direction labels in the container are restyled; the route icon keeps its own
        // style.
        int count = text.getChildCount();
        for (int x = 0; x < count; x++) {
            ((TextView) text.getChildAt(x)).setTypeface(null, style);
        }

    }
    
    public void setTextColor(int color) {
        
        int count = text.getChildCount();
        for (int x = 0; x < count; x++) {
            
            ((TextView) text.getChildAt(x)).setTextColor(color);
        }
        
    }

    @Override
    public boolean isChecked() {
        return box.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        box.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // forwarded to the inner checkbox
        box.setOnCheckedChangeListener(listener);
    }

    /**
     * Row clicks come here and go on to box.toggle, so a listener set through
     * setOnCheckedChangeListener fires on row taps as well.
     */
    @Override
    public void toggle() {
        box.toggle();
    }
}
