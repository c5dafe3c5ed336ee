// Stand-in for material-dialogs (afollestad, 0.9.x API): an androidx AlertDialog built from the
// Builder's title, content, icon, colours, buttons, callbacks and optional prompt check box.
// Buttons call their SingleButtonCallback with (dialog, action), then dismiss the dialog.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Extends androidx AlertDialog and uses its title, message and button views, unlike
 * material-dialogs, whose MaterialDialog is a plain Dialog with its own layout.
 */
public class MaterialDialog extends AlertDialog {
    private final Builder builder;
    private CheckBox promptCheckBox;

    protected MaterialDialog(Builder builder) {
        super(builder.context, themeFor(builder.context));
        this.builder = builder;
        if (builder.title != null) setTitle(builder.title);
        if (builder.content != null) setMessage(builder.content);
        if (builder.icon != null) setIcon(builder.icon);
        else if (builder.iconRes != 0) setIcon(builder.iconRes);
        if (builder.checkBoxPrompt != null) {
            promptCheckBox = new CheckBox(getContext());
            promptCheckBox.setText(builder.checkBoxPrompt);
            promptCheckBox.setChecked(builder.checkBoxPromptInitiallyChecked);
            promptCheckBox.setOnCheckedChangeListener(builder.checkBoxPromptListener);
            setView(promptCheckBox);
        }
        addButton(BUTTON_POSITIVE, builder.positiveText, DialogAction.POSITIVE, builder.onPositive);
        addButton(BUTTON_NEGATIVE, builder.negativeText, DialogAction.NEGATIVE, builder.onNegative);
        addButton(BUTTON_NEUTRAL, builder.neutralText, DialogAction.NEUTRAL, builder.onNeutral);
    }

    /** Uses the context's theme when it is an AppCompat one, else an AppCompat alert theme. */
    private static int themeFor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.windowActionBar});
        boolean appCompat = a.hasValue(0);
        a.recycle();
        return appCompat ? 0 : androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;
    }

    private void addButton(int which, CharSequence text, DialogAction action, SingleButtonCallback callback) {
        if (text == null) return;
        setButton(which, text, (d, w) -> {
            if (callback != null) callback.onClick(this, action);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (builder.backgroundColor != null && getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        TextView message = findViewById(android.R.id.message);
        if (message != null && builder.contentColor != null) message.setTextColor(builder.contentColor);
        color(getButton(BUTTON_POSITIVE), builder.positiveColor);
        color(getButton(BUTTON_NEGATIVE), builder.negativeColor);
        color(getButton(BUTTON_NEUTRAL), builder.neutralColor);
        ImageView icon = findViewById(android.R.id.icon);
        if (icon != null && builder.maxIconSize > 0) {
            icon.setAdjustViewBounds(true);
            icon.setMaxWidth(builder.maxIconSize);
            icon.setMaxHeight(builder.maxIconSize);
        }
    }

    private static void color(Button button, Integer color) {
        if (button != null && color != null) button.setTextColor(color);
    }

    public boolean isPromptCheckBoxChecked() {
        return promptCheckBox != null && promptCheckBox.isChecked();
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        protected final Context context;
        CharSequence title;
        CharSequence content;
        Drawable icon;
        int iconRes;
        int maxIconSize = -1;
        Integer backgroundColor;
        Integer contentColor;
        CharSequence positiveText;
        CharSequence negativeText;
        CharSequence neutralText;
        Integer positiveColor;
        Integer negativeColor;
        Integer neutralColor;
        SingleButtonCallback onPositive;
        SingleButtonCallback onNegative;
        SingleButtonCallback onNeutral;
        CharSequence checkBoxPrompt;
        boolean checkBoxPromptInitiallyChecked;
        CompoundButton.OnCheckedChangeListener checkBoxPromptListener;

        public Builder(Context context) { this.context = context; }

        public Builder title(int titleRes) { return title(context.getText(titleRes)); }

        public Builder title(CharSequence title) { this.title = title; return this; }

        public Builder content(int contentRes) { return content(context.getText(contentRes)); }

        public Builder content(CharSequence content) { this.content = content; return this; }

        public Builder contentColor(int color) { this.contentColor = color; return this; }

        public Builder backgroundColor(int color) { this.backgroundColor = color; return this; }

        public Builder icon(Drawable icon) { this.icon = icon; return this; }

        public Builder iconRes(int iconRes) { this.iconRes = iconRes; return this; }

        public Builder maxIconSize(int maxIconSize) { this.maxIconSize = maxIconSize; return this; }

        /** Limits the icon to 48dp. */
        public Builder limitIconToDefaultSize() {
            return maxIconSize((int) (48 * context.getResources().getDisplayMetrics().density));
        }

        public Builder positiveText(int res) { return res == 0 ? this : positiveText(context.getText(res)); }

        public Builder positiveText(CharSequence text) { this.positiveText = text; return this; }

        public Builder negativeText(int res) { return res == 0 ? this : negativeText(context.getText(res)); }

        public Builder negativeText(CharSequence text) { this.negativeText = text; return this; }

        public Builder neutralText(CharSequence text) { this.neutralText = text; return this; }

        public Builder positiveColor(int color) { this.positiveColor = color; return this; }

        public Builder negativeColor(int color) { this.negativeColor = color; return this; }

        public Builder neutralColor(int color) { this.neutralColor = color; return this; }

        public Builder onPositive(SingleButtonCallback callback) { this.onPositive = callback; return this; }

        public Builder onNegative(SingleButtonCallback callback) { this.onNegative = callback; return this; }

        public Builder onNeutral(SingleButtonCallback callback) { this.onNeutral = callback; return this; }

        public Builder checkBoxPromptRes(int prompt, boolean initiallyChecked,
                                         CompoundButton.OnCheckedChangeListener checkListener) {
            this.checkBoxPrompt = context.getText(prompt);
            this.checkBoxPromptInitiallyChecked = initiallyChecked;
            this.checkBoxPromptListener = checkListener;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
