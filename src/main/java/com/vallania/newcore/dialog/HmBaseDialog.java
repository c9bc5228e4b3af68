/*
 * Base for dialogs whose layout a subclass chooses: the constructor inflates the layout id from
 * setView, sizes the window to wrap its content, records the default display, then calls exec.
 * Both hooks run inside the base constructor, before any subclass constructor body or field
 * initializer, so they must not rely on subclass fields.
 */
package com.vallania.newcore.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.vallania.newcore.R;

public abstract class HmBaseDialog extends Dialog {
    protected View contentView;
    protected Activity mContext;
    protected CustomClickListener customClickListener;
    protected Display defaultDisplay;

    public HmBaseDialog(Context context) {
        super(context, R.style.dialog);
        // The context must be an Activity; any other Context makes this cast throw.
        mContext = (Activity) context;
        View contentView = View.inflate(getContext(), setView(), null);
        setContentView(contentView);
        this.contentView = contentView;
        Window window = getWindow();
        if (window != null) {
            defaultDisplay = window.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        exec();
    }

    public void setOnClickListener(CustomClickListener clickListener) {
        customClickListener = clickListener;
    }

    public interface CustomClickListener {
        void positiveClick();

        void negativeClick();
    }

    public abstract int setView();

    public abstract void exec();
}
