/*
 * Shows a modal wait dialog on Android, using the "dialog_wait" layout inside an AlertDialog when
 * that layout exists and a plain ProgressDialog otherwise. After onShow, whether customView is set
 * decides which of the two paths every setter takes. The title and text go into the layout's title
 * and message views, and the message may carry inline markers that setMessageText and
 * doSetMessageText turn into a footer, bold runs and alignment spans. Buttons report through
 * dismiss, 0 for positive and 1 for negative; with no button at all, the back key sends the task
 * to the back and the dialog reappears after a delay unless it was hidden meanwhile.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogWait;
import com.lanretec.framework.ui.UIManager;

import java.util.Vector;

/* package */class OSDialogWait extends DialogWait {
    /**
     * Either an AlertDialog holding customView or a ProgressDialog; setPositive, setNegative and
     * getButton cast it to ProgressDialog when customView is null.
     */
    private Dialog dialog;

    /**
     * Non-null once the custom layout has been inflated, and not cleared by onHide; it selects the
     * layout path in the other methods.
     */
    private View customView;
    private TextView customTitleView;
    private TextView customMessageView;
    private TextView customFooterView;
    /**
     * Set by setupCustomButtons and returned by getButton in layout mode.
     */
    private Button customButtonPositive;
    private Button customButtonNegative;
    /**
     * Set by onHide and cleared by onShow; the delayed re-show after a back-key cancel checks it,
     * so a dialog hidden during the delay stays hidden.
     */
    private boolean hidden;

    protected OSDialogWait(String dialogTitle, String positiveLabel, String negativeLabel, UIManager manager) {
        super(dialogTitle, positiveLabel, negativeLabel, manager);
    }

    @Override
    protected void onShow() {
        // Dismisses any earlier dialog first; this also sets hidden, so the flag is cleared again
        // right after.
        onHide();
        hidden = false;
        Activity ctx = ((OSUIManager)getUIManager()).getActivity();
        // With no activity nothing is built or shown, and dialog keeps whatever it held before.
        if (ctx != null) {
            AlertDialog.Builder builder;
            // -1 means the layout is missing, which selects the ProgressDialog path.
            int layoutId = UtilsOS.getAndroidLayoutId("dialog_wait");
            if (layoutId != -1) {
                int resStyle = UtilsOS.getAndroidStyleId("Theme_Dialog_Custom");
                if (resStyle == -1) {
                    builder = new AlertDialog.Builder(ctx);
                } else {
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, resStyle));
                }
                dialog = builder.create();
                customView = LayoutInflater.from(ctx).inflate(layoutId, null);
                ((AlertDialog)dialog).setView(customView, 0 /*left*/, 0 /*top*/, 0 /*right*/, 0 /*bottom*/);
                String title = getTitle();
                String text = getText();
                customTitleView = (TextView)customView.findViewById(UtilsOS.getAndroidId("alertTitle"));
                customMessageView = (TextView)customView.findViewById(UtilsOS.getAndroidId("alertMessage"));
                customFooterView = (TextView)customView.findViewById(UtilsOS.getAndroidId("alertFooter"));
                // The footer starts hidden; setMessageText shows it only if the message contains
                // "{S}".
                if (customFooterView != null) {
                    customFooterView.setVisibility(View.GONE);
                }
                // With a title but no text, the title view is hidden and the title goes into the
                // message view instead. Example: title "Loading" and text null put "Loading" in
                // the message view.
                if (text == null && title != null) {
                    customTitleView.setVisibility(View.GONE);
                    setMessageText(title);
                } else {
                    if (title != null)
                        customTitleView.setText(title);
                    if (text != null)
                        setMessageText(text);
                }
                // Requires button1, button2 and buttonPanel in the layout; it hides or centers
                // them according to the stored labels.
                setupCustomButtons();
            } else {
                dialog = new ProgressDialog(ctx);
            }
            // Starts non-cancelable; setNegative below turns cancelling on only when a negative
            // label exists.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // On the ProgressDialog path the title is shown as the dialog's message, and the text
            // is not shown.
            if (customView == null) {
                ((ProgressDialog)dialog).setMessage(getTitle());
            }
            String neg = getNegative();
            String pos = getPositive();
            // The first pass before show registers the buttons; getButton may return null until
            // the dialog is shown, so the click listeners are attached on the second pass.
            setNegative(neg);
            setPositive(pos);
            dialog.setOwnerActivity(((OSUIManager)getUIManager()).getActivity());
            dialog.show();
            // Alignment is adjusted after show, once the window's content has been set up.
            if (UtilsOS.isRTL()) {
                UtilsOS.setRightAlignment((ViewGroup)dialog.getWindow().getDecorView());
            }
            // reset negative/positive, in case something has changed in the Dialog
            // aka no buttons before showing
            setNegative(getNegative());
            setPositive(getPositive());
            // Uses the labels read before show; with both null, the dialog is made cancelable
            // again, overriding the false set by setNegative(null).
            if (neg == null && pos == null) {
                // without buttons, back moves the task away and the dialog is shown again shortly after
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The main-looper handler runs the re-show 500 ms later on the UI thread
                        // and skips it if onHide ran in between; moveTaskToBack(true) sends the
                        // current activity's task to the back even when that activity is not the
                        // task root.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!hidden) {
                                    dialog.show();
                                }
                            }
                        }, 500);
                        OSUIApplication.getCurrentActivity().moveTaskToBack(true);
                    }
                });
            }
        }
    }

    /**
     * Sets hidden before dismissing, so a pending re-show will not bring the dialog back; the
     * dialog reference is kept.
     */
    @Override
    protected void onHide() {
        hidden = true;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * In layout mode the title view is always made visible again, which undoes the hiding onShow
     * does when only a title was given; on the ProgressDialog path the dialog's title is set.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (customView != null) {
            if (customTitleView != null) {
                customTitleView.setText(title);
                customTitleView.setVisibility(View.VISIBLE);
            }
        } else if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    /**
     * Stores the text, then renders it through the marker parser; when no message view exists,
     * only the stored value changes.
     */
    @Override
    public void setText(String text) {
        super.setText(text);
        setMessageText(text);
    }

    /**
     * dialog must already exist. The empty listener lets the ProgressDialog create the button; the
     * View listener below replaces its default click handling, so the dialog closes only when
     * dismiss(0) returns true.
     */
    @Override
    public void setPositive(String positive) {
        super.setPositive(positive);
        if (positive != null) {
            if (customView == null) {
                ((ProgressDialog)dialog).setButton(DialogInterface.BUTTON1, positive, new DialogInterface.OnClickListener() {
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

    /**
     * Needs a built dialog, since it is used without a null check. Back-key cancelling is allowed
     * only when a negative label exists; a cancel reports 1 and the dialog closes whatever dismiss
     * returns.
     */
    @Override
    public void setNegative(String negative) {
        super.setNegative(negative);
        dialog.setCancelable(negative != null);
        dialog.setCanceledOnTouchOutside(false);

        if (negative != null) {
            if (customView == null) {
                ((ProgressDialog)dialog).setButton(DialogInterface.BUTTON2, negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        dismiss(1);
                    }
                });
            } else {
                setupCustomButtons();
            }
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialoginterface) {
                    //honor back button, as it is expected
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
     * Layout mode returns the buttons cached by setupCustomButtons, which are null before it runs;
     * otherwise the ProgressDialog's own buttons are returned. Values other than BUTTON1 and
     * BUTTON2 give null.
     */
    public Button getButton(int whichButton) {
        Button button = null;
        switch (whichButton) {
        case DialogInterface.BUTTON1: // positive button
            button = (customView != null) ? customButtonPositive : ((ProgressDialog)dialog).getButton(DialogInterface.BUTTON1);
            break;
        case DialogInterface.BUTTON2:
            button = (customView != null) ? customButtonNegative : ((ProgressDialog)dialog).getButton(DialogInterface.BUTTON2);
            break;
        default:
            break;
        }
        return button;
    }

    /**
     * Bit 1 marks a shown positive button and bit 2 a shown negative one. The button panel is
     * shown, then hidden again when the result is 0; a single button is centered, and with both
     * the layout's own arrangement is kept. Example: only a negative label gives 2, so button2 is
     * centered. Callers ignore the result.
     */
    private boolean setupCustomButtons() {
        final int BIT_BUTTON_POSITIVE = 1;
        final int BIT_BUTTON_NEGATIVE = 2;
        int whichButtons = 0;
        customButtonPositive = (Button)customView.findViewById(UtilsOS.getAndroidId("button1"));
        String text = getPositive();
        if (text == null) {
            customButtonPositive.setVisibility(View.GONE);
        } else {
            customButtonPositive.setText(text);
            customButtonPositive.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
        }
        text = getNegative();
        customButtonNegative = (Button)customView.findViewById(UtilsOS.getAndroidId("button2"));
        if (text == null) {
            customButtonNegative.setVisibility(View.GONE);
        } else {
            customButtonNegative.setText(text);
            customButtonNegative.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
        }

        LinearLayout l = (LinearLayout)customView.findViewById(UtilsOS.getAndroidId("buttonPanel"));
        l.setVisibility(View.VISIBLE);
        if (whichButtons == BIT_BUTTON_POSITIVE) {
            centerButton(customButtonPositive);
        } else if (whichButtons == BIT_BUTTON_NEGATIVE) {
            centerButton(customButtonNegative);
        } else if (whichButtons == 0) {
            l.setVisibility(View.GONE);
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
        View leftSpacer = customView.findViewById(UtilsOS.getAndroidId("leftSpacer"));
        if (leftSpacer != null) {
            leftSpacer.setVisibility(View.VISIBLE);
        }
        View rightSpacer = customView.findViewById(UtilsOS.getAndroidId("rightSpacer"));
        if (rightSpacer != null) {
            rightSpacer.setVisibility(View.VISIBLE);
        }
    }

    // Text after "{S}" goes to the footer; {B}, {L}, {C} and {R} toggle bold and alignment spans.
    private void setMessageText(String text) {
        // Returns without change when there is no message view, as on the ProgressDialog path, or
        // when the text is null.
        if (customMessageView == null || text == null) {
            return;
        }
        if (customFooterView != null) {
            // Only the first "{S}" splits, and i + 3 skips the three-character marker. Example:
            // "Saving{S}{C}Do not close{C}" puts "Saving" in the message and a centered "Do not
            // close" in the footer. Without a footer view the marker stays in the text and the
            // parser prints a literal "{S}"; text with no "{S}" leaves the footer's visibility as
            // it was.
            int i = text.indexOf("{S}");
            if (i >= 0) {
                String footer = text.substring(i + 3);
                text = text.substring(0, i);
                customFooterView.setVisibility(View.VISIBLE);
                // Parser failures, such as a '{' as the very last character, are logged and leave
                // that view's text unchanged.
                try {
                    doSetMessageText(customFooterView, footer, null, 0 /* message text start index */, null);
                } catch (Exception e) {
                    FactoryLogger.getLogger().write(1, e);
                }
            }
        }
        try {
            doSetMessageText(customMessageView, text, null, 0 /* message text start index */, null);
        } catch (Exception e) {
            FactoryLogger.getLogger().write(1, e);
        }
    }

    /**
     * A span with its range in the output buffer; -1 means unset, and end stays negative while the
     * span is still open.
     */
    private static class SpanDescr {
        Object what = null;
        int start = -1;
        int end = -1;
    }

    /**
     * Returns the first still-open descriptor whose span has the same runtime class, or null.
     * Matching is by class, and the L, C and R markers all use AlignmentSpan.Standard, so in
     * "{C}a{R}" the {R} closes the center span instead of opening a right-aligned one.
     */
    private SpanDescr findOpenSD(Vector spans, Object span) {
        int size = spans.size();
        for (int i = 0; i < size; i++) {
            SpanDescr sd = (SpanDescr)spans.elementAt(i);
            if (sd.what.getClass() == span.getClass() && sd.end < 0) {
                return sd;
            }
        }
        return null;
    }

    /**
     * Handles one marker per call and recurses with the shared output buffer and span list, so the
     * depth grows with the number of '{' characters; the first call passes null for both. Worked
     * example: "A{B}bold{B}." appends "A" and opens bold at 1, appends "bold" and closes it at 5,
     * then appends "." to give "Abold." with bold over [1,5).
     */
    private void doSetMessageText(TextView view, String text, StringBuffer out, int start, Vector spans) {
        if (out == null) {
            out = new StringBuffer();
        }
        if (spans == null) {
            spans = new Vector();
        }
        int i = text.indexOf('{', start);
        if (i < 0) {
            // no special processing
            out.append(text.substring(start));
            // set text
            SpannableString spannableResultText = new SpannableString(out);
            // Only spans whose end is above 0 are applied; spans still open at the end of the text
            // are dropped.
            int size = spans.size();
            for (i = 0; i < size; i++) {
                SpanDescr sd = (SpanDescr)spans.elementAt(i);
                if (sd.end > 0) {
                    spannableResultText.setSpan(sd.what, sd.start, sd.end, Spanned.SPAN_POINT_POINT);
                }
            }
            view.setText(spannableResultText);
            return;
        }
        Object span = null;
        SpanDescr sd = null;
        // i moves on to the marker letter; a '{' as the last character makes charAt throw, which
        // the caller logs.
        switch (text.charAt(++i)) {
        case 'B':
            span = new StyleSpan(Typeface.BOLD);
            sd = findOpenSD(spans, span);
            break;
        case 'L':
            span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
            sd = findOpenSD(spans, span);
            break;
        case 'C':
            span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
            sd = findOpenSD(spans, span);
            break;
        case 'R':
            span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
            sd = findOpenSD(spans, span);
            break;
        default:
            break;
        }
        if (span != null) {
            // Appends the text up to the '{', then closes a matching open span at the current
            // output length or opens a new one there.
            out.append(text.substring(start, i - 1));
            if (sd == null) {
                sd = new SpanDescr();
                sd.what = span;
                sd.start = out.length();
                spans.add(sd);
            } else {
                sd.end = out.length();
            }
            // Moves past the letter and the next character, which is expected to be '}'.
            i += 2;
        } else {
            // For an unknown letter, the preceding text and a literal '{' are emitted and scanning resumes at that letter.
            out.append(text.substring(start, i));
        }
        // The next call scans from i, where the plain text resumes.
        doSetMessageText(view, text, out, i, spans);
    }
}
