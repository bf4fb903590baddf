/*
 * Builds the app's custom dialogs. Each static method takes a caller-made Dialog (loadingDialog
 * makes its own from a Context), removes the title bar, inflates one layout, fills in text and
 * wires listeners, then returns the same Dialog without showing it, so the caller still calls
 * show(). Most buttons forward to caller-supplied listeners, and built-in close buttons only
 * dismiss. The two surveys with their own listener interfaces keep answer state in arrays captured
 * by anonymous listeners. They show or hide follow-up questions as answers arrive, and on confirm
 * they dismiss and report one packed result: a rating, note text and JSON string from
 * quarterlySurveyDialog, and a single int from surv0219Dialog.
 */
package com.fenvinix.mealsonwheels.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Stateless holder of static builders; every builder works only on the Dialog it is given or
 * creates, so several dialogs can be built at once without sharing anything.
 */
public class DialogAdapter {

    /**
     * Two-button confirmation over R.layout.confirmation_dialog; the message, both labels and both
     * listeners come from the caller, and clicks do not dismiss the dialog here, so the listeners
     * must do it.
     */
    public static Dialog confirmationDialog(final Dialog dialog, String message, String positive, View.OnClickListener positiveListener, String negative, View.OnClickListener negativeListener) {
        FontLoader fl = FontLoader.getInstance(dialog.getContext());
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been added; the other builders keep the same order for that
        // reason.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirmation_dialog);
        // A transparent window background lets only the layout's own shape show, without the
        // default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button positiveButton = dialog.findViewById(R.id.cdPositiveBtn);
        Button negativeButton = dialog.findViewById(R.id.cdNegativeBtn);
        TextView messageTxt = dialog.findViewById(R.id.cdMessageTxt);

        positiveButton.setText(positive);
        positiveButton.setOnClickListener(positiveListener);

        // A null negative label makes this a single-button dialog: the button is hidden and
        // negativeListener is ignored, even if it is non-null.
        if (negative == null) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negative);
            negativeButton.setOnClickListener(negativeListener);
        }

        messageTxt.setText(message);

        // The root view, not only the message, is handed to the font loader, along with the
        // regular Roboto face.
        fl.applyCustomFont(messageTxt.getRootView(), fl.getRobotoRegular());
        return dialog;
    }

    /**
     * Same steps as confirmationDialog but inflates R.layout.yes_no_dialog; the lookups reuse the
     * cd* ids, so that layout must define cdPositiveBtn, cdNegativeBtn and cdMessageTxt or
     * findViewById returns null and the setText calls fail.
     */
    public static Dialog yesNoDialog(final Dialog dialog, String message, String positive, View.OnClickListener positiveListener, String negative, View.OnClickListener negativeListener) {
        FontLoader fl = FontLoader.getInstance(dialog.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yes_no_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button positiveButton = dialog.findViewById(R.id.cdPositiveBtn);
        Button negativeButton = dialog.findViewById(R.id.cdNegativeBtn);
        TextView messageTxt = dialog.findViewById(R.id.cdMessageTxt);

        positiveButton.setText(positive);
        positiveButton.setOnClickListener(positiveListener);

        if (negative == null) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negative);
            negativeButton.setOnClickListener(negativeListener);
        }

        messageTxt.setText(message);

        fl.applyCustomFont(messageTxt.getRootView(), fl.getRobotoRegular());
        return dialog;
    }

    /**
     * Number picker over values 0..max, each shown with the label at the same index in
     * pickerValues, so pickerValues needs at least max + 1 entries (max 3 needs four labels). The
     * done listener must read the picker itself and dismiss; only the close button dismisses here.
     */
    public static Dialog pickerDialog(final Dialog dialog, View.OnClickListener done, int max, String[] pickerValues) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.order_picker_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Non-cancelable, so back and outside taps do nothing, and only the close button or the
        // caller's done listener can end it.
        dialog.setCancelable(false);

        ImageButton close = dialog.findViewById(R.id.orderPickClose);
        NumberPicker picker = dialog.findViewById(R.id.orderPickPicker);
        Button doneBtn = dialog.findViewById(R.id.orderPickDone);

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        doneBtn.setOnClickListener(done);

        // Displayed values are cleared before the range changes, because NumberPicker checks the
        // current label array against a new max and can throw when a longer range meets a shorter
        // old array.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setDisplayedValues(pickerValues);
        // No wrapping, so scrolling stops at 0 and at max instead of jumping from the last label
        // back to the first.
        picker.setWrapSelectorWheel(false);

        return dialog;
    }

    /**
     * Smiley survey with four answer views, a confirm text and a close view, each wired straight
     * to its own caller listener; nothing here records which face was picked or dismisses, so the
     * caller tracks the choice and closes the dialog.
     */
    public static Dialog surveyDialog(Dialog dialog, String text, View.OnClickListener happyListener, View.OnClickListener neutralListener, View.OnClickListener sadListener, View.OnClickListener noneListener, View.OnClickListener confirmListener, View.OnClickListener closeListener) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.smiley_survey);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView question = dialog.findViewById(R.id.surveyText);
        question.setText(text);
        dialog.setCancelable(false);

        dialog.findViewById(R.id.surveyHappy).setOnClickListener(happyListener);
        dialog.findViewById(R.id.surveyNuetral).setOnClickListener(neutralListener);
        dialog.findViewById(R.id.surveySad).setOnClickListener(sadListener);
        dialog.findViewById(R.id.surveyNone).setOnClickListener(noneListener);
        dialog.findViewById(R.id.surveyConfirmText).setOnClickListener(confirmListener);
        dialog.findViewById(R.id.surveyClose).setOnClickListener(closeListener);

        return dialog;
    }

    /**
     * Radio-button survey whose typefaces come from the FontLoader passed in rather than
     * getInstance; the caller's check listener receives the chosen radio id, and confirm and close
     * go to the caller, which must dismiss.
     */
    public static Dialog tgSurveyDialog(Dialog dialog, String text, FontLoader fl, RadioGroup.OnCheckedChangeListener checkListener, View.OnClickListener confirmListener, View.OnClickListener closeListener) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.thanksgiving_survey);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView question = dialog.findViewById(R.id.tgSurveyText);
        question.setText(text);
        question.setTypeface(fl.getRobotoMedium());

        dialog.setCancelable(false);

        RadioGroup radioGroup = dialog.findViewById(R.id.tgSurveyRadioGroup);
        radioGroup.setOnCheckedChangeListener(checkListener);
        // The casts below assume each of these ids is a RadioButton or TextView in the
        // thanksgiving_survey layout; a different view type there would throw ClassCastException.
        dialog.findViewById(R.id.tgSurveyConfirmText).setOnClickListener(confirmListener);
        ((RadioButton) dialog.findViewById(R.id.tgSurveyYesBtn)).setTypeface(fl.getRobotoRegular());
        ((RadioButton) dialog.findViewById(R.id.tgSurveyGuestBtn)).setTypeface(fl.getRobotoRegular());
        ((RadioButton) dialog.findViewById(R.id.tgSurveyNoBtn)).setTypeface(fl.getRobotoRegular());
        ((RadioButton) dialog.findViewById(R.id.tgSurveyUnableBtn)).setTypeface(fl.getRobotoRegular());
        ((TextView) dialog.findViewById(R.id.tgSurveyConfirmText)).setTypeface(fl.getRobotoRegular());

        dialog.findViewById(R.id.tgSurveyClose).setOnClickListener(closeListener);
        return dialog;
    }

    /**
     * Two-question survey plus a free-text note. Q1 Yes sets rating 50 and hides Q2. Q1 No shows
     * Q2, and its Yes or No sets rating 51 or 52. On confirm the dialog dismisses and
     * confirmListener gets the rating, the raw note and a JSON string of all three question
     * objects.
     */
    public static Dialog quarterlySurveyDialog(final Dialog dialog, final Context context, final QuarterlyConfirmListener confirmListener) {
        // One JsonObject per question, each with id, question and answer; the listeners below
        // overwrite answer in place, and addProperty replaces the existing key, so the last choice
        // wins. An unanswered question keeps the empty answer.
        final JsonObject q1Object = new JsonObject();
        q1Object.addProperty("id", "0");
        q1Object.addProperty("question", context.getString(R.string.quart_surv_q1));
        q1Object.addProperty("answer", "");

        final JsonObject q2Object = new JsonObject();
        q2Object.addProperty("id", "1");
        q2Object.addProperty("question", context.getString(R.string.quart_surv_q2));
        q2Object.addProperty("answer", "");

        // The note's question text is a fixed literal rather than a string resource, and its
        // answer is filled only at confirm time.
        final JsonObject notesObject = new JsonObject();
        notesObject.addProperty("id", "2");
        notesObject.addProperty("question", "Driver Comment");
        notesObject.addProperty("answer", "");

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.survey_quarterly);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Non-cancelable, so the survey ends only through the close button, which reports nothing,
        // or through confirm.
        dialog.setCancelable(false);

        ImageButton close = dialog.findViewById(R.id.survClose);
        final RadioGroup q1RadioGroup = dialog.findViewById(R.id.survQ1RadioGroup);
        final TextView q2Title = dialog.findViewById(R.id.survQ2Text);
        final RadioGroup q2RadioGroup = dialog.findViewById(R.id.survQ2RadioGroup);
        final EditText noteField = dialog.findViewById(R.id.survNotesField);
        final TextView confirm = dialog.findViewById(R.id.survConfirmText);
        final ScrollView sv = dialog.findViewById(R.id.survScrollView);
        // One-element arrays let the anonymous listeners change shared state, since captured
        // locals must be effectively final. rating starts at 50, so confirming with Q1 untouched
        // reports 50.
        final int[] rating = {50};
        final boolean[] isQ2Checked = {false};

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        // Builds {"questions":[q1, q2, note]} in that fixed order, so ids 0, 1, 2 always come out
        // in sequence. For example, Q1 No and Q2 Yes give rating 51 and both answers taken from
        // string resources.
        View.OnClickListener confirmClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback runs, so confirmListener sees a
                // closed dialog and can show the next screen.
                dialog.dismiss();
                JsonObject o = new JsonObject();
                JsonArray a = new JsonArray();

                // The note is read once, at click time; typing does not update notesObject, and
                // the same text is passed again as the separate notes argument.
                notesObject.addProperty("answer", noteField.getText().toString());

                a.add(q1Object);
                a.add(q2Object);
                a.add(notesObject);

                o.add("questions", a);

                confirmListener.onConfirm(rating[0], noteField.getText().toString(), o.toString());
            }
        };

        confirm.setOnClickListener(confirmClickListener);

        // Q1 controls whether Q2 and confirm are reachable: Yes hides Q2 and always enables
        // confirm, while No shows Q2 and enables confirm only once some Q2 answer exists.
        q1RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {

                    case R.id.survQ1YesBtn:

                        q2Title.setVisibility(View.GONE);
                        q2RadioGroup.setVisibility(View.GONE);
                        // Choosing Yes resets the rating to 50 even if Q2 had set 51 or 52;
                        // q2Object is left as it was.
                        rating[0] = 50;
                        confirm.setVisibility(View.VISIBLE);
                        q1Object.addProperty("answer", context.getString(R.string.quart_surv_a1));

                        break;

                    case R.id.survQ1NoBtn:

                        // Choosing Q1 No requires a Q2 answer before confirm, unless Q2 was
                        // already answered once; then that answer's rating holds again.
                        if (!isQ2Checked[0]) {
                            confirm.setVisibility(View.GONE);
                        } else {
                            // Switching back to No restores the rating from the still-checked Q2
                            // button: Yes gives 51, and any other checked id gives 52. With no
                            // earlier Q2 answer, the rating keeps its current value until Q2 is
                            // picked.
                            rating[0] = q2RadioGroup.getCheckedRadioButtonId() == R.id.survQ2YesBtn ? 51 : 52;
                            // The scroll is posted so it runs after the visibility changes have
                            // been laid out; scrolling at once would measure the old, shorter
                            // content and stop short of confirm.
                            sv.post(new Runnable() {

                                @Override
                                public void run() {

                                    sv.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }

                        q2Title.setVisibility(View.VISIBLE);
                        q2RadioGroup.setVisibility(View.VISIBLE);
                        q1Object.addProperty("answer", context.getString(R.string.quart_surv_a2));

                        break;
                }
            }
        });

        // Either Q2 answer sets its rating, marks Q2 as answered for later Q1 toggles, reveals
        // confirm and writes the answer text into q2Object.
        q2RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {

                    case R.id.survQ2YesBtn:

                        rating[0] = 51;
                        isQ2Checked[0] = true;
                        confirm.setVisibility(View.VISIBLE);
                        q2Object.addProperty("answer", context.getString(R.string.quart_surv_q2_a1));

                        sv.post(new Runnable() {

                            @Override
                            public void run() {
                                sv.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });

                        break;

                    case R.id.survQ2NoBtn:

                        rating[0] = 52;
                        isQ2Checked[0] = true;
                        confirm.setVisibility(View.VISIBLE);
                        q2Object.addProperty("answer", context.getString(R.string.quart_surv_q2_a2));

                        sv.post(new Runnable() {

                            @Override
                            public void run() {
                                sv.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });

                        break;
                }
            }
        });

        return dialog;
    }

    /**
     * Receives the quarterly survey result: rating is 50, 51 or 52, notes is the raw field text,
     * and answers is the serialized questions JSON.
     */
    public interface QuarterlyConfirmListener {

        void onConfirm(int rating, String notes, String answers);
    }

    /**
     * Eight-slot survey whose answers are packed into decimal places of one int. Q1 Yes reveals
     * six follow-up groups, and confirm appears only once every required flag is true. Q1 No or
     * Later hide the follow-ups and enable confirm at once. Confirm sums the slots onto 100000000,
     * dismisses, and passes the total to confirmListener.
     */
    public static Dialog surv0219Dialog(final Dialog dialog, final Survey0219ConfirmListener confirmListener) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.survey_0219);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RadioGroup q1RadioGroup = dialog.findViewById(R.id.survQ1RadioGroup);
        final RadioGroup qWhereRadioGroup = dialog.findViewById(R.id.survQWhereRadioGroup);
        final RadioGroup qHouseOwnRadioGroup = dialog.findViewById(R.id.survQHouseOwnRadioGroup);
        final RadioGroup qHouseFeelRadioGroup = dialog.findViewById(R.id.survQHouseFeelRadioGroup);
        final RadioGroup qNurseRadioGroup = dialog.findViewById(R.id.survQNurseRadioGroup);
        final RadioGroup qItpfyEvictedRadioGroup = dialog.findViewById(R.id.survQIpfyEvictedRadioGroup);
        final RadioGroup qItpfyHomelessRadioGroup = dialog.findViewById(R.id.survQIpfyHomelessRadioGroup);
        final TextView confirm = dialog.findViewById(R.id.survConfirmText);
        ImageButton close = dialog.findViewById(R.id.survClose);
        final ScrollView sv = dialog.findViewById(R.id.survScrollView);
        // Completion flags by slot: 0 for Q1, 1 where, 2 nurse, 3 house own, 4 house feel, 5
        // evicted, 7 homeless. Slot 6 starts true and no listener writes it, so it never blocks
        // confirm.
        final boolean[] isQAnswered = {false, false, false, false, false, false, true, false};
        // Each slot holds one question's value already scaled to its decimal place, so summing
        // them cannot carry between questions.
        final int[] runningString = {0, 0, 0, 0, 0, 0, 0, 0};

        q1RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any Q1 choice counts as answered, but the completion check runs only in the Yes
                // branch; No and Later show confirm without checking.
                isQAnswered[0] = true;

                switch (checkedId) {

                    case R.id.survQ1YesBtn:

                        runningString[0] = 0;
                        dialog.findViewById(R.id.survQWhereText).setVisibility(View.VISIBLE);
                        qWhereRadioGroup.setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.survQHouseOwnText).setVisibility(View.VISIBLE);
                        qHouseOwnRadioGroup.setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.survQHouseFeelText).setVisibility(View.VISIBLE);
                        qHouseFeelRadioGroup.setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.survQNurseText).setVisibility(View.VISIBLE);
                        qNurseRadioGroup.setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.survQIpfyEvictedText).setVisibility(View.VISIBLE);
                        qItpfyEvictedRadioGroup.setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.survQIpfyHomelessText).setVisibility(View.VISIBLE);
                        qItpfyHomelessRadioGroup.setVisibility(View.VISIBLE);

                        // All eight flags must be true. Picking Yes first with no follow-ups
                        // answered hides confirm until the last follow-up sets its flag.
                        boolean tempIsQAnswered = true;
                        for (boolean b : isQAnswered) {
                            if (!b) {
                                tempIsQAnswered = false;
                            }
                        }
                        if (tempIsQAnswered) {
                            confirm.setVisibility(View.VISIBLE);
                            sv.post(new Runnable() {

                                @Override
                                public void run() {

                                    sv.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        } else {
                            confirm.setVisibility(View.GONE);
                        }

                        break;

                    // No and Later hide every follow-up group but do not reset their slots or
                    // flags, so values already picked under Yes are still added on confirm.
                    case R.id.survQ1NoBtn:

                        // Q1 sits in the ten-millions place: Yes 0, No 10000000, Later 20000000.
                        runningString[0] = 10000000;
                        confirm.setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.survQIpfyEvictedText).setVisibility(View.GONE);
                        qItpfyEvictedRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQWhereText).setVisibility(View.GONE);
                        qWhereRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQHouseOwnText).setVisibility(View.GONE);
                        qHouseOwnRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQHouseFeelText).setVisibility(View.GONE);
                        qHouseFeelRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQNurseText).setVisibility(View.GONE);
                        qNurseRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQIpfyEvictedText).setVisibility(View.GONE);
                        qItpfyEvictedRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQIpfyHomelessText).setVisibility(View.GONE);
                        qItpfyHomelessRadioGroup.setVisibility(View.GONE);
                        break;

                    // Later differs from No only in the Q1 value it stores.
                    case R.id.survQ1LaterBtn:
                        runningString[0] = 20000000;
                        confirm.setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.survQIpfyEvictedText).setVisibility(View.GONE);
                        qItpfyEvictedRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQWhereText).setVisibility(View.GONE);
                        qWhereRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQHouseOwnText).setVisibility(View.GONE);
                        qHouseOwnRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQHouseFeelText).setVisibility(View.GONE);
                        qHouseFeelRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQNurseText).setVisibility(View.GONE);
                        qNurseRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQIpfyEvictedText).setVisibility(View.GONE);
                        qItpfyEvictedRadioGroup.setVisibility(View.GONE);
                        dialog.findViewById(R.id.survQIpfyHomelessText).setVisibility(View.GONE);
                        qItpfyHomelessRadioGroup.setVisibility(View.GONE);
                        break;
                }

            }
        });

        // Each follow-up listener sets its flag, reruns the same all-flags check to show or hide
        // confirm, then stores its value; the order does not matter because the check reads only
        // flags.
        qWhereRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                isQAnswered[1] = true;

                boolean tempIsQAnswered = true;
                for (boolean b : isQAnswered) {
                    if (!b) {
                        tempIsQAnswered = false;
                    }
                }
                if (tempIsQAnswered) {
                    confirm.setVisibility(View.VISIBLE);
                    sv.post(new Runnable() {

                        @Override
                        public void run() {

                            sv.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    confirm.setVisibility(View.GONE);
                }

                // The where answer uses the millions place: ER 0, UC 1000000, doctor's office
                // 2000000, other 3000000.
                switch (checkedId) {
                    case R.id.survQWhereUCBtn:
                        runningString[1] = 1000000;
                        break;
                    case R.id.survQWhereDrOfficeBtn:
                        runningString[1] = 2000000;
                        break;
                    case R.id.survQWhereOtherBtn:
                        runningString[1] = 3000000;
                        break;
                    case R.id.survQWhereERBtn:
                        runningString[1] = 0;
                        break;
                }
            }
        });

        // Nurse uses slot 2 and the hundred-thousands place: Yes 0, No 100000.
        qNurseRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                isQAnswered[2] = true;

                boolean tempIsQAnswered = true;
                for (boolean b : isQAnswered) {
                    if (!b) {
                        tempIsQAnswered = false;
                    }
                }
                if (tempIsQAnswered) {
                    confirm.setVisibility(View.VISIBLE);
                    sv.post(new Runnable() {

                        @Override
                        public void run() {

                            sv.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    confirm.setVisibility(View.GONE);
                }

                switch (checkedId) {
                    case R.id.survQNurseYesBtn:
                        runningString[2] = 0;
                        break;
                    case R.id.survQNurseNoBtn:
                        runningString[2] = 100000;
                        break;
                }
            }
        });

        // House ownership uses slot 3 and the ten-thousands place, with five choices from 0 to
        // 40000.
        qHouseOwnRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                isQAnswered[3] = true;

                boolean tempIsQAnswered = true;
                for (boolean b : isQAnswered) {
                    if (!b) {
                        tempIsQAnswered = false;
                    }
                }
                if (tempIsQAnswered) {
                    confirm.setVisibility(View.VISIBLE);
                    sv.post(new Runnable() {

                        @Override
                        public void run() {

                            sv.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    confirm.setVisibility(View.GONE);
                }

                switch (checkedId) {
                    case R.id.survQHouseOwnYouBtn:
                        runningString[3] = 0;
                        break;
                    case R.id.survQHouseOwnNPLLBtn:
                        runningString[3] = 10000;
                        break;
                    case R.id.survQHouseOwnGLLBtn:
                        runningString[3] = 20000;
                        break;
                    case R.id.survQHouseOwnPLLBtn:
                        runningString[3] = 30000;
                        break;
                    case R.id.survQHouseOwnUnsureBtn:
                        runningString[3] = 40000;
                        break;
                }
            }
        });

        // House feeling uses slot 4 and the thousands place: stable 0, concern 1000.
        qHouseFeelRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                isQAnswered[4] = true;

                boolean tempIsQAnswered = true;
                for (boolean b : isQAnswered) {
                    if (!b) {
                        tempIsQAnswered = false;
                    }
                }
                if (tempIsQAnswered) {
                    confirm.setVisibility(View.VISIBLE);
                    sv.post(new Runnable() {

                        @Override
                        public void run() {

                            sv.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    confirm.setVisibility(View.GONE);
                }

                switch (checkedId) {
                    case R.id.survQHouseFeelStableBtn:
                        runningString[4] = 0;
                        break;
                    case R.id.survQHouseFeelConcernBtn:
                        runningString[4] = 1000;
                        break;
                }
            }
        });

        // Eviction uses slot 5 and the hundreds place: Yes 0, No 100.
        qItpfyEvictedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                isQAnswered[5] = true;

                boolean tempIsQAnswered = true;
                for (boolean b : isQAnswered) {
                    if (!b) {
                        tempIsQAnswered = false;
                    }
                }
                if (tempIsQAnswered) {
                    confirm.setVisibility(View.VISIBLE);
                    sv.post(new Runnable() {

                        @Override
                        public void run() {

                            sv.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    confirm.setVisibility(View.GONE);
                }

                switch (checkedId) {
                    case R.id.survQIpfyEvictedYesBtn:
                        runningString[5] = 0;
                        break;
                    case R.id.survQIpfyEvictedNoBtn:
                        runningString[5] = 100;
                        break;
                }
            }
        });

        // Homelessness writes slot 7 and the units place (0 or 1), skipping slot 6, so the tens
        // digit of the result is always 0.
        qItpfyHomelessRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                isQAnswered[7] = true;

                boolean tempIsQAnswered = true;
                for (boolean b : isQAnswered) {
                    if (!b) {
                        tempIsQAnswered = false;
                    }
                }
                if (tempIsQAnswered) {
                    confirm.setVisibility(View.VISIBLE);
                    sv.post(new Runnable() {

                        @Override
                        public void run() {

                            sv.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    confirm.setVisibility(View.GONE);
                }

                switch (checkedId) {
                    case R.id.survQIpfyHomelessYesBtn:
                        runningString[7] = 0;
                        break;
                    case R.id.survQIpfyHomelessNoBtn:
                        runningString[7] = 1;
                        break;
                }
            }
        });

        // Example: Q1 Yes, doctor's office, nurse No, owner GLL, concern, evicted No, homeless No
        // gives 100000000 + 2000000 + 100000 + 20000 + 1000 + 100 + 1 = 102121101.
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The 100000000 base keeps a leading 1, so an all-zero answer still has nine
                // digits. The largest sum is 123141101, well inside int range.
                int answer = 100000000;

                for (int i : runningString) {
                    answer += i;
                }

                dialog.dismiss();

                confirmListener.onConfirm(answer);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Receives the packed nine-digit survey answer built on confirm.
     */
    public interface Survey0219ConfirmListener {

        void onConfirm(int answer);
    }

    /**
     * Like confirmationDialog but inflates R.layout.retry_dialog with rd* ids, and the negative
     * button is always shown and wired, with no null check on its label.
     */
    public static Dialog retryDialog(final Dialog dialog, String message, String positive, View.OnClickListener positiveListener, String negative, View.OnClickListener negativeListener) {
        FontLoader fl = FontLoader.getInstance(dialog.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.retry_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button positiveButton = dialog.findViewById(R.id.rdPositiveBtn);
        Button negativeButton = dialog.findViewById(R.id.rdNegativeBtn);
        TextView messageTxt = dialog.findViewById(R.id.rdMessageTxt);

        positiveButton.setText(positive);
        positiveButton.setOnClickListener(positiveListener);

        negativeButton.setText(negative);
        negativeButton.setOnClickListener(negativeListener);

        messageTxt.setText(message);

        fl.applyCustomFont(messageTxt.getRootView(), fl.getRobotoRegular());
        return dialog;
    }

    /**
     * The only builder that creates its own Dialog, from the given Context. Its layout has no
     * button wired here, so the caller must dismiss it, for example when loading ends.
     */
    public static Dialog loadingDialog(Context c, String message) {
        FontLoader fl = FontLoader.getInstance(c);
        Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loading_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView messageTxt = dialog.findViewById(R.id.ldLoadingText);

        messageTxt.setText(message);

        fl.applyCustomFont(messageTxt.getRootView(), fl.getRobotoRegular());
        return dialog;
    }

    /**
     * Lists the notes as numbered TextViews added to the layout's LinearLayout; an empty list adds
     * no rows. The okay listener comes from the caller, while close only dismisses.
     */
    public static Dialog viewNotesDialog(final Dialog dialog, List<String> notes, View.OnClickListener okay) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_notes_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button okayBtn = dialog.findViewById(R.id.noteViewOkay);
        LinearLayout notesLL = dialog.findViewById(R.id.noteViewLL);

        okayBtn.setOnClickListener(okay);

        // Numbering starts at 1 and each entry gets a trailing newline, so ["A", "B"] shows "1) A"
        // and "2) B" with a blank gap after each.
        int i = 1;
        for (String s : notes) {
            TextView note = new TextView(dialog.getContext());
            note.setTextColor(Color.BLACK);
            note.setText(i + ") " + s + "\n");
            notesLL.addView(note);
            i++;
        }
        dialog.findViewById(R.id.noteViewClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Note entry with a live character counter. Submit stays disabled until the field has text,
     * and the submit and cancel listeners come from the caller, so reading the field and
     * dismissing are left to them; close only dismisses.
     */
    public static Dialog noteDialog(final Dialog dialog, View.OnClickListener submit, View.OnClickListener cancel) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.create_note_dialog);

        // getWindow can return null, so window setup is guarded here, unlike the other builders.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Asks for the soft keyboard to be shown when the dialog gains focus, so typing can
            // start at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.setCancelable(false);

        final Button submitBtn = dialog.findViewById(R.id.noteDiagSubmit);
        Button cancelBtn = dialog.findViewById(R.id.noteDiagCancel);
        ImageButton close = dialog.findViewById(R.id.noteDiagClose);
        final EditText field = dialog.findViewById(R.id.noteDiagField);
        final TextView count = dialog.findViewById(R.id.noteDiagCount);

        // Submit starts half transparent (alpha 128 of 255) and disabled, matching the empty-field
        // state below.
        submitBtn.getBackground().setAlpha(128);
        submitBtn.setEnabled(false);

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows the current length over 250; for example, 12 typed characters
                // show "12/250".
                count.setText(charSequence.length() + "/250");

                // Any change back to zero length disables submit and dims it again, so an empty
                // note can never be submitted through this button.
                if (charSequence.length() == 0) {
                    submitBtn.getBackground().setAlpha(128);
                    submitBtn.setEnabled(false);
                } else {
                    submitBtn.getBackground().setAlpha(255);
                    submitBtn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        submitBtn.setOnClickListener(submit);

        cancelBtn.setOnClickListener(cancel);

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });
        return dialog;
    }
}
