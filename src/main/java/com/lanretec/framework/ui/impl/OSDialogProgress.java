/*
 * Shows a modal progress dialog on Android, using the "dialog_progress" layout inside an
 * AlertDialog that gets a custom dialog style when one exists. setProgress stores the counts and
 * labels, so they can be set before the dialog exists; onShow builds a new dialog on every call
 * and copies the stored values into its views. The layout's title view decides the mode: when it
 * exists, the title, icon and buttons come from the layout, and otherwise the AlertDialog's own
 * title, icon and buttons are used. Button clicks call dismiss with 0 for positive and 1 for
 * negative and close the dialog only when that returns true, while the back key, allowed only with
 * a negative label, cancels with 1.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogProgress;
import com.lanretec.framework.ui.UIManager;

/* package */class OSDialogProgress extends DialogProgress {
    /**
     * Null until the first onShow; onHide dismisses the dialog but keeps the reference, so later
     * setters still reach the views of the last dialog built.
     */
    private AlertDialog dialog;
    private View progressView;
    private ProgressBar progress;
    private TextView currentText;
    private TextView totalText;
    private TextView titleView;
    private ImageView imageView;
    /**
     * Last values passed to setProgress, kept so onShow can apply them to a newly built dialog;
     * both start at 0.
     */
    private int current, total;
    private String currentTitle, totalTitle;

    protected OSDialogProgress(String dialogTitle, String dialogIcon, String positiveLabel, String negativeLabel, UIManager manager) {
        super(dialogTitle, dialogIcon, positiveLabel, negativeLabel, manager);
    }

    /**
     * Example: setProgress(3, 10, "File 3", "of 10") stores the four values and, once a dialog has
     * been built, sets the bar's maximum to 10 and its position to 3; before any onShow only the
     * fields change.
     */
    @Override
    public void setProgress(int curr, int tot, String currTitle, String totTitle) {
        current = curr;
        total = tot;
        currentTitle = currTitle;
        totalTitle = totTitle;
        if (dialog != null) {
            progress.setMax(total);
            progress.setProgress(current);
            currentText.setText(currentTitle);
            totalText.setText(totalTitle);
        }
    }

    @Override
    protected void onHide() {
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    protected void onShow() {
        // Any earlier dialog is dismissed first, because each call builds a new dialog and new
        // view references.
        onHide();
        // The manager must be an OSUIManager; its activity supplies the context and later becomes
        // the dialog's owner.
        Activity ctx = ((OSUIManager)getUIManager()).getActivity();
        AlertDialog.Builder builder;
        int resStyle = UtilsOS.getAndroidStyleId("Theme_Dialog_Custom");
        // -1 means the custom style was not found, so the default dialog theme is used.
        if (resStyle == -1) {
            builder = new AlertDialog.Builder(ctx);
        } else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, resStyle));
        }
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press of the search key is consumed; repeats and all other keys
                // return false and are handled normally.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                     return true; // Don't propagate this event.
                }
                return false; // Propagate other keys to the system
            }
        });

        LayoutInflater factory = LayoutInflater.from(ctx);
        progressView = factory.inflate(UtilsOS.getAndroidLayoutId("dialog_progress"), null);
        builder.setView(progressView);
        dialog = builder.create();

        // progress, currentText and totalText are used below without checks, so the layout must
        // contain them; titleView and imageView may be null and select the mode.
        progress = (ProgressBar)progressView.findViewById(UtilsOS.getAndroidId("progress_bar"));
        currentText = (TextView)progressView.findViewById(UtilsOS.getAndroidId("progress_current"));
        totalText = (TextView)progressView.findViewById(UtilsOS.getAndroidId("progress_total"));
        titleView = (TextView)progressView.findViewById(UtilsOS.getAndroidId("dialog_title"));
        imageView = (ImageView)progressView.findViewById(UtilsOS.getAndroidId("progress_image"));

        String pos = getPositive();
        String neg = getNegative();
        String title = getTitle();
        String image = getIcon();

        // A title view in the layout means the layout supplies its own title and buttons, so the
        // view is set again with zero padding around it.
        if (titleView != null) {
            dialog.setView(progressView, 0 /*left*/, 0 /*top*/, 0 /*right*/, 0 /*bottom*/);
        }

        // Re-applies the stored title now that the title view and dialog exist, since earlier
        // setTitle calls only reached the base class.
        setTitle(title);
        // getIcon gives -1 when the name has no icon; the layout's image view is then hidden, and
        // without an image view the AlertDialog's own icon is set only when one exists.
        int icon = OSImages.getIcon(image);
        if (imageView != null) {
            if (icon != -1) {
                imageView.setImageResource(icon);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else {
            if (icon != -1) { // use old API for icon
                dialog.setIcon(icon);
            }
        }

        // Labels are applied only when set, so a label that was never set keeps the layout's text.
        if (currentTitle != null) {
            currentText.setText(currentTitle);
        }
        if (totalTitle != null) {
            totalText.setText(totalTitle);
        }
        progress.setMax(total);
        progress.setProgress(current);
        dialog.setOwnerActivity(ctx);

        // The first pass registers the buttons with the AlertDialog so that show lays them out;
        // getButton can return null until the dialog is shown, so the click listeners are attached
        // by the second pass.
        setPositive(pos);
        setNegative(neg);

        dialog.show();
        // Alignment is adjusted after show, once the window's content has been set up.
        if (UtilsOS.isRTL()) {
            UtilsOS.setRightAlignment((ViewGroup)dialog.getWindow().getDecorView());
        }
        // reset negative/positive, in case something has changed in the Dialog
        // aka no buttons before showing
        setPositive(pos);
        setNegative(neg);
    }

    /**
     * Before onShow, titleView and dialog are null and only the base class keeps the title. With a
     * layout title view, a null or empty title hides it; without one, the AlertDialog's title is
     * set.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (titleView != null) {
            if (title == null || title.length() == 0) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        } else if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    /**
     * In layout mode the buttons are looked up in progressView by id on each call; otherwise the
     * AlertDialog's own buttons are returned. BUTTON1 is positive and BUTTON2 negative, and any
     * other value gives null.
     */
    public Button getButton(int whichButton) {
        Button button = null;
        switch (whichButton) {
        case DialogInterface.BUTTON1: // positive button
            button = (titleView != null) ? (Button)progressView.findViewById(UtilsOS.getAndroidId("button1")) :
                        dialog.getButton(DialogInterface.BUTTON1);
            break;
        case DialogInterface.BUTTON2:
            button = (titleView != null) ? (Button)progressView.findViewById(UtilsOS.getAndroidId("button2")) :
                        dialog.getButton(DialogInterface.BUTTON2);
            break;
        default:
            break;
        }
        return button;
    }

    /**
     * A null label leaves the dialog unchanged. The empty listener makes the AlertDialog create
     * the button; the View listener set below replaces its default click handling, so the dialog
     * closes only if dismiss(0) returns true.
     */
    @Override
    public void setPositive(String positive) {
        super.setPositive(positive);
        if (positive != null && dialog != null) {
            if (titleView == null) {
                dialog.setButton(DialogInterface.BUTTON1, positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // handled by the button's own click listener
                    }
                });
            } else {
                setupCustomButtons();
            }
            Button button = getButton(DialogInterface.BUTTON1);
            if (button != null) {
                button.setText(positive);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dismiss(0)) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setNegative(String negative) {
        super.setNegative(negative);
        if (dialog == null)
            return;
        // Back-key cancelling is allowed only when there is a negative label, and touches outside
        // never cancel.
        dialog.setCancelable(negative != null);
        dialog.setCanceledOnTouchOutside(false);

        if (negative != null) {
            if (titleView == null) {
                dialog.setButton(DialogInterface.BUTTON2, negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        dismiss(1);
                    }
                });
            } else {
                setupCustomButtons();
            }
            // A back-key cancel reports 1 like the negative button, but the dialog closes whatever
            // dismiss returns.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialoginterface) {
                    dismiss(1);
                }
            });
            Button button = getButton(DialogInterface.BUTTON2);
            if (button != null) {
                button.setText(negative);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dismiss(1)) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Requires the layout to contain button1 and button2. Each bit records a shown button: 1 or 2
     * alone centers that button, 3 shows all three spacers, and 0 leaves the spacers as they are.
     * Example: positive "OK" with a null negative gives 1, so button1 is centered. Both callers
     * ignore the result.
     */
    private boolean setupCustomButtons() {
        final int BIT_BUTTON_POSITIVE = 1;
        final int BIT_BUTTON_NEGATIVE = 2;
        int whichButtons = 0;

        Button button = (Button)progressView.findViewById(UtilsOS.getAndroidId("button1"));
        String text = getPositive();
        if (text == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
        }
        text = getNegative();
        button = (Button)progressView.findViewById(UtilsOS.getAndroidId("button2"));
        if (text == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
        }
        if (whichButtons == BIT_BUTTON_POSITIVE) {
            centerButton((Button)progressView.findViewById(UtilsOS.getAndroidId("button1")));
        } else if (whichButtons == BIT_BUTTON_NEGATIVE) {
            centerButton((Button)progressView.findViewById(UtilsOS.getAndroidId("button2")));
        } else if (whichButtons != 0) {
            View tmp = progressView.findViewById(UtilsOS.getAndroidId("centerSpacer"));
            if (tmp != null) {
                tmp.setVisibility(View.VISIBLE);
            }
            tmp = progressView.findViewById(UtilsOS.getAndroidId("leftSpacer"));
            if (tmp != null) {
                tmp.setVisibility(View.VISIBLE);
            }
            tmp = progressView.findViewById(UtilsOS.getAndroidId("rightSpacer"));
            if (tmp != null) {
                tmp.setVisibility(View.VISIBLE);
            }
        }
        return (whichButtons != 0);
    }

    /**
     * The button's parent must be a LinearLayout for the cast; a weight of 0.5 with both side
     * spacers visible places the lone button between them.
     */
    private void centerButton(Button button) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.weight = 0.5f;
        button.setLayoutParams(params);
        View leftSpacer = progressView.findViewById(UtilsOS.getAndroidId("leftSpacer"));
        if (leftSpacer != null) {
            leftSpacer.setVisibility(View.VISIBLE);
        }
        View rightSpacer = progressView.findViewById(UtilsOS.getAndroidId("rightSpacer"));
        if (rightSpacer != null) {
            rightSpacer.setVisibility(View.VISIBLE);
        }
    }
}
