/*
 * A checkbox preference whose title may wrap over several lines: after the normal binding it finds
 * the title TextView and switches off single-line mode. The constructors only forward to the
 * superclass.
 */
package com.welnerex.family;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference
        extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // A custom layout may lack the standard title view, so a missing view is simply left
        // alone.
        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);

        if (titleTextView != null)
            titleTextView.setSingleLine(false);
    }
}
