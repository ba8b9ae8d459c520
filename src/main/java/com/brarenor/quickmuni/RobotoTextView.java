/*
 * A TextView that takes its font from an integer typeface attribute set in layout XML. The
 * constructors that take attributes read that code and pass it to createTypeface, which loads the
 * matching Roboto or Roboto Condensed file from assets/fonts. Each loaded Typeface is stored in a
 * static SparseArray keyed by its code, so every view with the same code shares one object for the
 * life of the process. The one-argument constructor parses nothing and keeps TextView's default
 * font. Codes 2 to 9 and 12 to 17 are mapped; any other value throws IllegalArgumentException.
 */
package com.brarenor.quickmuni;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

public class RobotoTextView extends TextView {

    /**
     * These numbers are the values the typeface attribute yields from XML. Codes 0, 1, 10 and 11
     * have no font and reach the throwing default.
     */
    private static final int ROBOTO_CONDENSED_LIGHT_ITALIC = 15;
    private static final int ROBOTO_CONDENSED_LIGHT = 14;
    private static final int ROBOTO_CONDENSED_ITALIC = 13;
    private static final int ROBOTO_CONDENSED = 12;
    private static final int ROBOTO_BOLD_ITALIC = 9;
    private static final int ROBOTO_BOLD = 8;
    private static final int ROBOTO_MEDIUM_ITALIC = 7;
    private static final int ROBOTO_MEDIUM = 6;
    private static final int ROBOTO_ITALIC = 5;
    private static final int ROBOTO_REGULAR = 4;
    private static final int ROBOTO_LIGHT_ITALIC = 3;
    private static final int ROBOTO_LIGHT = 2;
    private static final int ROBOTO_CONDENSED_BOLD_ITALIC = 17;
    private static final int ROBOTO_CONDENSED_BOLD = 16;

    /**
     * Static, so the cache outlives any single view; a capacity of 16 covers the 14 codes.
     */
    private static final SparseArray<Typeface> sTypefaces = new SparseArray<Typeface>(16);

    /**
     * Views built in code get no attributes, so they keep TextView's default typeface.
     */
    public RobotoTextView(Context context) {
        super(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        // In a layout editor preview, asset font loading is skipped and the default font is shown.
        if (isInEditMode()) {
            return;
        }
        
        // The TypedArray is recycled as soon as the int is read, because it must not be used after
        // recycle.
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);

        // When the attribute is absent this yields 0, which matches no code and throws, so
        // inflated views must set it.
        int typefaceValue = values.getInt(R.styleable.RobotoTextView_typeface, 0);
        values.recycle();

        // For typeface="6", the first view misses the cache, loads Roboto-Medium.ttf and stores it
        // under 6; later views with 6 get that same object back.
        Typeface typeface = obtaintTypeface(context, typefaceValue);
        setTypeface(typeface);
    }
    
    // typefaces are cached so each one is loaded from assets only once
    private Typeface obtaintTypeface(Context context, int typefaceValue) {
        // SparseArray returns null for an absent key, which signals a cache miss.
        Typeface typeface = sTypefaces.get(typefaceValue);
        if (typeface == null) {
            typeface = createTypeface(context, typefaceValue);
            // If createTypeface throws, nothing is stored, and the exception propagates out of the
            // constructor.
            sTypefaces.put(typefaceValue, typeface);
        }
        return typeface;
    }
    

    private Typeface createTypeface(Context context, int typefaceValue) {
        Typeface typeface;
        switch (typefaceValue) {
            case ROBOTO_LIGHT:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
                break;
            case ROBOTO_LIGHT_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.ttf");
                break;
            case ROBOTO_REGULAR:
                typeface = Typeface.createFromAsset( context.getAssets(), "fonts/Roboto-Regular.ttf" );
                break;
            case ROBOTO_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                break;
            case ROBOTO_MEDIUM:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                break;
            case ROBOTO_MEDIUM_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-MediumItalic.ttf");
                break;
            case ROBOTO_BOLD:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
                break;       
            case ROBOTO_BOLD_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldItalic.ttf"); 
                break;
            case ROBOTO_CONDENSED:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
                break;       
            case ROBOTO_CONDENSED_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Italic.ttf"); 
                break;   
            case ROBOTO_CONDENSED_LIGHT:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Light.ttf"); 
                break;  
            case ROBOTO_CONDENSED_LIGHT_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-LightItalic.ttf"); 
                break;  
            case ROBOTO_CONDENSED_BOLD:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf"); 
                break;  
            case ROBOTO_CONDENSED_BOLD_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-BoldItalic.ttf"); 
                break;  
               
           // Any code outside the mapped set ends up here.
           default:
                throw new IllegalArgumentException("Unknown `typeface` attribute value " + typefaceValue);
        }
        return typeface;
    }
}
