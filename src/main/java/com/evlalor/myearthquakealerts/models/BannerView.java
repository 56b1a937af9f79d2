/*
 * Plain View subclass whose two-argument constructor lets layout XML inflate it; it adds no
 * behaviour.
 */
package com.evlalor.myearthquakealerts.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View {
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
