/*
 * Update prompt with three mutually exclusive bottom areas: choice buttons, a download progress
 * bar, and install buttons. setPlatform must run before show, which does nothing until a version
 * bean exists; it fills the text and picks the choice or install area. A positive click switches
 * to the progress area and leaves the download to the CustomClickListener, after which the caller
 * reports through setProgress, setSuccess or setFail.
 */
package com.vallania.newcore.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallania.newcore.R;
import com.vallania.newcore.app.Vallania;
import com.vallania.newcore.bean.NewVersionBean;
import com.vallania.newcore.version.Platform;
import com.vallania.newcore.version.Utils;
import com.vallania.newcore.view.NumberProgressBar;

import java.text.MessageFormat;

public class HptVersionDialog extends HmBaseDialog {
    private NewVersionBean newVersionBean;
    private TextView mContent;
    private TextView mVersion;
    private TextView mEnsure;
    private TextView mClose;
    private View line;
    private LinearLayout ll_bottom;
    private LinearLayout ll_progress;
    private NumberProgressBar numberProgressBar;
    private int progress;
    private LinearLayout ll_bottom_install;
    private TextView tv_left_install;
    private TextView tv_right_install;
    private View version_line_install;

    private Platform platform;
    private View root;

    /**
     * Views are looked up here, after super() has inflated the layout, because the base
     * constructor calls exec before these fields are assigned.
     */
    public HptVersionDialog(Context context) {
        super(context);
        root = findViewById(R.id.root);
        mContent = findViewById(R.id.tv_content);
        mVersion = findViewById(R.id.tv_version);
        mEnsure = findViewById(R.id.tv_right);
        mClose = findViewById(R.id.tv_left);
        line = findViewById(R.id.version_line1);
        ll_bottom = findViewById(R.id.ll_bottom);
        ll_progress = findViewById(R.id.ll_progress);
        numberProgressBar = findViewById(R.id.progressbar);
        ll_bottom_install = findViewById(R.id.ll_bottom_install);
        tv_left_install = findViewById(R.id.tv_left_install);
        tv_right_install = findViewById(R.id.tv_right_install);
        version_line_install = findViewById(R.id.version_line_install);
        // With both disabled, neither the back key nor an outside touch closes the dialog; only
        // its buttons or dismiss do.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public int setView() {
        return R.layout.hm_framework_version_dialog;
    }

    @Override
    public void exec() {

    }

    /**
     * When getVersionInfo returns null it stops before wiring any view, leaving show and
     * setSuccess as no-ops.
     */
    public void setPlatform(Platform platform) {
        this.platform=platform;
        newVersionBean = platform.getVersionInfo();
        if (newVersionBean == null)
            return;

        // Saturation 0 makes the colour matrix a grayscale filter applied to the whole root via a
        // hardware layer paint; the else branch clears it so a later non-gray platform renders in
        // colour.
        if(platform.isGray()){
            Paint grayPaint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            grayPaint.setColorFilter(f);
            root.setLayerType(View.LAYER_TYPE_HARDWARE, grayPaint);
        }else{
            root.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        mContent.setText(newVersionBean.description);
        if (Vallania.HPT_UI.equals(Vallania.appUI)) {
            mVersion.setText(MessageFormat.format("版本号：V{0}", newVersionBean.webVersion));
        }
        // An APK that is already available skips the choice area and goes straight to the install
        // buttons.
        if (platform.hasApk()) {
            setSuccess();
            return;
        }
        ll_bottom.setVisibility(View.VISIBLE);
        ll_progress.setVisibility(View.GONE);
        ll_bottom_install.setVisibility(View.GONE);
        // forceupdate 1 hides the close button and its divider, leaving confirm as the only
        // choice.
        if (newVersionBean.forceupdate == 1) {
            mClose.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customClickListener != null)
                    customClickListener.negativeClick();
            }
        });
        mEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decided at click time: openWeb sends fileUrl to a browser chooser, or does
                // nothing if no activity can handle it; otherwise no network shows a toast;
                // otherwise, with a listener set, the progress area replaces the buttons before
                // positiveClick runs.
                if (newVersionBean.openWeb) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(newVersionBean.fileUrl));
                    if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(Intent.createChooser(intent, "请选择浏览器"));
                    }
                } else if (!Utils.isNetworkConnected(mContext)) {
                    Toast.makeText(mContext, "请检查网络状态!", Toast.LENGTH_LONG).show();
                } else if (customClickListener != null) {
                    ll_bottom.setVisibility(View.GONE);
                    ll_progress.setVisibility(View.VISIBLE);
                    customClickListener.positiveClick();
                }
            }
        });
    }

    /**
     * Shows the install area; the left button only dismisses and is hidden for forced updates, so
     * a forced update offers no button that closes the dialog.
     */
    public void setSuccess() {
        if (newVersionBean == null)
            return;
        ll_bottom.setVisibility(View.GONE);
        ll_progress.setVisibility(View.GONE);
        ll_bottom_install.setVisibility(View.VISIBLE);
        if (newVersionBean.forceupdate == 1) {
            tv_left_install.setVisibility(View.GONE);
            version_line_install.setVisibility(View.GONE);
        }
        tv_left_install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
        tv_right_install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Installs through the static Vallania.mContext, not this dialog's activity.
                platform.installApk(Vallania.mContext);
            }
        });
    }

    /**
     * The value is always stored, but the bar changes only while the dialog is showing, so
     * progress reported before show is not drawn until the next call.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (numberProgressBar != null && isShowing()) {
            numberProgressBar.setProgress(progress);
        }
    }

    /**
     * Returns to the choice area so the user can retry, and resets the stored and drawn progress
     * to 0.
     */
    public void setFail() {
        ll_bottom.setVisibility(View.VISIBLE);
        ll_progress.setVisibility(View.GONE);
        ll_bottom_install.setVisibility(View.GONE);
        setProgress(0);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Refuses to show until setPlatform has found a version bean.
     */
    @Override
    public void show() {
        if (newVersionBean == null)
            return;
        super.show();
    }
}
