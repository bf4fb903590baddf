/*
 * Builds and submits a vehicle inspection form. It shows today's date, the driver and an editable
 * vehicle number, a touch area where each tap drops a red circle marker, and 18 OK/Not OK question
 * rows that onStart inserts under the section headers. Each row's radio buttons and note dialog
 * write into a SurveyQuestion kept in `questions`. save first walks the view tree to require every
 * RadioGroup to be checked, then writes a two-row CSV into the cache directory and uploads it on a
 * background thread, returning to the UI thread to finish or report an error. save and
 * checkAllGroups share the allFilled and errorGroup fields, so save must reset allFilled before
 * each check.
 */
package com.fenvinix.mealsonwheels.viewcontroller.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.SurveyQuestion;
import com.fenvinix.mealsonwheels.util.APIAdapter;
import com.fenvinix.mealsonwheels.util.Util;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Fragment for the pre-trip inspection screen; the question rows are added by code into the
 * inflated inspection_form layout rather than declared in it.
 */
public class InspectionFragment extends MoWFragment {

    /**
     * Container from the layout that hosts the InspectionCanvas touch area.
     */
    LinearLayout inspectionLayout;
    /**
     * Scroll view of the whole form; save scrolls it to bring an unanswered question into view.
     */
    ScrollView sv;
    /**
     * Every question added by createQuestions, in insertion order; this order also fixes the
     * column order of the CSV that saveCsv writes.
     */
    List<SurveyQuestion> questions;
    /**
     * Running result of checkAllGroups; that method only ever sets it to false, so save sets it
     * back to true before each check.
     */
    boolean allFilled = true;
    /**
     * Last unanswered RadioGroup that checkAllGroups met in layout order; it is never cleared, so
     * it is only read when allFilled is false.
     */
    RadioGroup errorGroup = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.inspection_form, container, false);
        inspectionLayout = v.findViewById(R.id.ifInspectionLayout);
        sv = v.findViewById(R.id.ifScrollView);
        getMainActivity().changeTitle(getString(R.string.inspectionTitle));

        // The canvas fills the inspection layout, and the clear button below removes every marker
        // drawn on it.
        final InspectionCanvas ic = new InspectionCanvas(getActivity());
        inspectionLayout.addView(ic, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        questions = new ArrayList<>();

        v.findViewById(R.id.ifNotDamageClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ic.clear();
            }
        });

        // save only throws IOException while writing the CSV; here that is printed and the form
        // stays on screen.
        v.findViewById(R.id.ifSaveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    save();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Display date uses month/day/year with the US locale, while saveCsv writes a
        // year-month-day date into the CSV.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        TextView date = v.findViewById(R.id.ifDateValue);
        date.setText(sdf.format(new Date()));
        TextView driver = v.findViewById(R.id.ifDriverValue);
        // Driver and vehicle number come from the current user object held by the application.
        driver.setText(getApp().getCurrentUser().getFullName());
        TextView vehicleNum = v.findViewById(R.id.ifVehicleNumValue);
        vehicleNum.setText(getApp().getCurrentUser().getVehicleNum());

        // The dialog edits the vehicle number in place; an empty entry is accepted and stored as
        // is.
        v.findViewById(R.id.ifVehicleNumEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText et = new EditText(getActivity());
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setTitle(R.string.vehicleNumDialog).setView(et);
                adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The value is written to the header label, to the user object and to the
                        // user's saved data, so the number is kept even if the inspection is never
                        // submitted.
                        TextView tv = v.findViewById(R.id.ifVehicleNumValue);
                        tv.setText(et.getText().toString());
                        getApp().getCurrentUser().setVehicleNum(et.getText().toString());
                        getApp().getCurrentUser().saveUser(getActivity());
                    }
                });
                // The cancel button has no action of its own; the dialog closes and nothing
                // changes.
                adb.setNegativeButton(R.string.dialogCancelBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                adb.show();
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Questions are built here rather than in onCreateView, so the layout with its section
        // headers must already be inflated and attached. onStart runs again when the screen comes
        // back on; the rows of this view are kept then.
        if (questions.isEmpty()) {
            createQuestions();
        }
    }

    /**
     * Touch area where each press adds a red circle ImageView centred on the touch point; the
     * markers build up until clear is called.
     */
    public class InspectionCanvas extends RelativeLayout{
        /**
         * Marker size in dp, replaced by its pixel size in the constructor.
         */
        private int viewWidth = 50;
        private int viewHeight = 50;

        public InspectionCanvas(Context context) {
            super(context);
            // Converted once here so every marker uses the same pixel size; for example, if dpToPx
            // gives 100 px for 50 dp, every circle is 100 × 100 px.
            viewWidth = Util.dpToPx(context, viewWidth);
            viewHeight = Util.dpToPx(context, viewHeight);

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final ImageView img;
            RelativeLayout.LayoutParams layoutParams;
            // Only ACTION_DOWN adds a marker, so one tap, or the start of a drag, yields one
            // circle.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                img = new ImageView(getActivity());
                img.setImageResource(R.drawable.vi_red_circle);
                layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                // Subtracting half the size centres the circle on the finger: a press at (300,
                // 400) with a 100 px marker gives margins (250, 350).
                layoutParams.leftMargin = (int)event.getX() - viewWidth/2;
                layoutParams.topMargin = (int)event.getY() - viewHeight/2;
                addView(img, layoutParams);
            }

            // Returning false leaves the gesture unconsumed, so this view receives only the down
            // event and later moves go to its parents, which keeps the scroll view able to scroll.
            return false;
        }

        /**
         * Removes every marker, since markers are the only children this layout gets.
         */
        public void clear(){
            removeAllViews();
        }
    }

    /**
     * getCheckedRadioButtonId returns -1 while no button in the group is checked, which counts as
     * unanswered.
     */
    public boolean isFilled(RadioGroup group){
        if(group.getCheckedRadioButtonId() == -1)
            return false;
        else
            return true;
    }

    /**
     * Leaving the form asks for confirmation first; on exit any answers, notes and markers are
     * dropped without saving.
     */
    @Override
    public void backBtn() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setMessage(R.string.inspectionExit);
        adb.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getMainActivity().goToCurrentFragment(true);
            }
        });
        adb.setNegativeButton(R.string.dialogCancelBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        adb.show();
    }

    /**
     * Depth-first scan of the view tree under v, which must be a ViewGroup because of the cast
     * below. It marks allFilled false for each unchecked RadioGroup and returns the shared field
     * rather than a per-call result.
     */
    public boolean checkAllGroups(View v){
        ViewGroup vg = (ViewGroup)v;

        for (int x = 0; x < vg.getChildCount(); x ++){
            View vc = vg.getChildAt(x);

            // RadioGroup is itself a ViewGroup, so it is excluded here and treated as a leaf;
            // otherwise the scan would descend into its buttons and never test the group.
            if(vc instanceof ViewGroup && !(vc instanceof RadioGroup)){
                Log.d("InspectionFragment", "ViewGroup Found");
                // The recursive call returns the same shared field, and since that field only ever
                // drops to false, a false found deeper is not lost when assigned back.
                allFilled = checkAllGroups(vc);
            }else if(vc instanceof RadioGroup){
                Log.d("InspectionFragment", "RadioGroup Found");
                RadioGroup radioGroup = (RadioGroup)vc;
                if(!isFilled(radioGroup)){
                    Log.d("InspectionFragment", "RadioGroup Not filled");
                    allFilled = false;
                    // Overwritten on each unchecked group, so after the scan it holds the last
                    // unanswered group in layout order.
                    errorGroup = radioGroup;
                }
            }
        }

        return allFilled;
    }

    /**
     * Writes one header row and one value row to a fixed file name in the app's cache directory;
     * FileWriter truncates the file, so each save replaces the previous one.
     */
    public File saveCsv() throws IOException {
        // With 18 questions the file has 5 fixed columns plus 2 per question, 41 columns in all.
        File csv = new File(getActivity().getCacheDir(), "example.csv");
        FileWriter fw = new FileWriter(csv);
        // Comma separator, double quote as both quote and escape character and a plain newline
        // line end; a note such as Cracked "lens" is written as "Cracked ""lens""".
        CSVWriter csvWriter = new CSVWriter(fw, ',', '"','"',"\n");

        // Date and Time
        Date currentTime = new Date();
        // headerRow and record are filled in step, so the column at each index in headerRow names
        // the value at the same index in record.
        List<String> headerRow = new ArrayList<>();
        List<String> record = new ArrayList<>();
        String dateColunm = "date";
        headerRow.add(dateColunm);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dateText = sdf.format(currentTime);
        record.add(dateText);
        String timeColumn = "time";
        headerRow.add(timeColumn);
        // Time uses a 12-hour clock with an AM/PM marker and the device's time zone name.
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm aa z", Locale.US);
        String timeText = sdfTime.format(currentTime);
        record.add(timeText);

        String driverColumn = "driver";
        headerRow.add(driverColumn);
        String fullName = getApp().getCurrentUser().getFullName();
        record.add(fullName);

        String vehicleNumColumn = "vehicle number";
        headerRow.add(vehicleNumColumn);
        // Reads the vehicle number shown in the header, which the edit dialog keeps in step with
        // the stored user value.
        EditText vehicleNumText = (EditText) findViewById(R.id.ifVehicleNumValue);
        String vNum = vehicleNumText.getText().toString();
        record.add(vNum);

        String odometerColumn = "odometer";
        headerRow.add(odometerColumn);
        EditText odometerText = (EditText) findViewById(R.id.ifOdometerEdit);
        String odo =  odometerText.getText().toString();
        record.add(odo);

        // Each question adds two columns: its title with its answer, then its title followed by "
        // notes" with its note text.
        for (SurveyQuestion surveyQuestion : this.questions) {
            String titleColumn = surveyQuestion.getTitle();
            headerRow.add(titleColumn);
            // Only an answer of OK is written as text; a Not OK answer gives an empty cell.
            if(surveyQuestion.isOk()){
                String titleText = "OK";
                record.add(titleText);
            }else{
                String titleText = "";
                record.add(titleText);
            }
            String noteTitleColumn = surveyQuestion.getTitle() + " notes";
            headerRow.add(noteTitleColumn);
            // A question with no note yet writes an empty cell instead of a null value.
            if(surveyQuestion.getNotes() == null){
                String noteTitleText = "";
                record.add(noteTitleText);
            }else{
                String noteTitleText = surveyQuestion.getNotes();
                record.add(noteTitleText);
            }
        }

        String[] strArray = headerRow.toArray(new String[0]);
        String[] recArray = record.toArray(new String[0]);

        // These builders only feed the debug log below; each value is followed by ", " and none
        // are quoted, unlike the file itself.
        StringBuilder builder = new StringBuilder();
        StringBuilder recBuilder = new StringBuilder();
        for(String s : strArray){
            builder.append(s);
            builder.append(", ");
        }
        for(String s : recArray){
            recBuilder.append(s);
            recBuilder.append(", ");
        }
        Log.d("CSV Arrays", builder.toString());
        Log.d("CSV Arrays", recBuilder.toString());

        // The second argument quotes every field, so an empty answer is written as "" rather than
        // as nothing.
        csvWriter.writeNext(strArray, true);
        csvWriter.writeNext(recArray, true);
        // Closing the CSVWriter flushes the data and closes the FileWriter it wraps, so the file
        // is complete before it is returned for upload.
        csvWriter.close();

        return csv;
    }

    /**
     * Runs on the UI thread from the save button. It returns early with a toast if any question is
     * unanswered; otherwise it shows the progress bar, writes the CSV and starts the upload.
     */
    public void save() throws IOException {
        for(SurveyQuestion sq : this.questions){
            Log.d("SurveyQuestions", sq.toString());
        }

        // Reset is needed because checkAllGroups only ever lowers the shared flag; without it one
        // failed attempt would block every later save.
        allFilled = true;

        // Scans from the fragment's root view, so every RadioGroup on the form counts, not just
        // those in question rows.
        checkAllGroups(this.getView());

        if(!allFilled){
            Toast.makeText(getActivity(), R.string.inspectionAllFields, Toast.LENGTH_SHORT).show();
            // Scrolls to the top of the unanswered group's parent row, 10 dp above it, so the row
            // does not sit flush against the top edge.
            if(errorGroup != null)
                sv.smoothScrollTo(0, ((View)errorGroup.getParent()).getTop() - Util.dpToPx(getActivity(), 10));
            return;
        }

        // The progress bar stays up until uploadFile's callback dismisses it on either success or
        // error.
        getMainActivity().showProgressBar();

        // The CSV is written on the UI thread; only the upload runs in the background.
        File csvFile = saveCsv();
        uploadFile(csvFile);
    }

    /**
     * Performs the blocking upload on a background thread, then posts the outcome to the UI
     * thread. If the fragment has been detached meanwhile, getActivity is null and no UI update is
     * made.
     */
    private void uploadFile(final File file){
        Util.performOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // uploadInspection returns a result object, and only its isError flag chooses the
                // branch; no other detail of the error is used here.
                if(APIAdapter.uploadInspection(getApp(), file).isError()){
                    // The check guards against a fragment that has left its activity during the
                    // upload, since runOnUiThread needs a live activity.
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getMainActivity().dismissProgressBar();
                                Toast.makeText(getActivity(), R.string.inspectionError, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }else {
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getMainActivity().dismissProgressBar();
                                // Success marks the inspection complete in the main activity
                                // before the navigation below.
                                getMainActivity().setInspectionComplete();
                                // The vehicle number is saved again from the header field, so the
                                // stored value matches the one sent in the CSV.
                                EditText vehicleNumText = (EditText) findViewById(R.id.ifVehicleNumValue);
                                String vNum = vehicleNumText.getText().toString();
                                getApp().getCurrentUser().setVehicleNum(vNum);
                                getApp().getCurrentUser().saveUser(getActivity());

                                Toast.makeText(getActivity(), R.string.inspectionSuccess, Toast.LENGTH_SHORT).show();
                                getMainActivity().goToAvailablePrep();
                            }
                        });

                    }
                }
            }
        });
    }

    /**
     * Renders view into a new ARGB_8888 bitmap of the given size, 4 bytes per pixel; it paints the
     * view's background drawable first, or white when there is none, so transparent areas do not
     * come out clear.
     */
    private Bitmap getBitmapFromView(View view, int totalHeight, int totalWidth) {
        Bitmap returnedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        // Bitmap.createBitmap rejects a zero width or height, so both sizes must be positive.
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Adds one question row just above the general operations header, which places it at the end
     * of the lights section. The row's radio group and note dialog write into question, which is
     * also appended to questions.
     */
    public void addLightsQuestion(final SurveyQuestion question, LayoutInflater inflater, boolean addDivider){
        View genOpsHeader = findViewById(R.id.ifGenOpsHeader);
        final ViewGroup parent = (ViewGroup)genOpsHeader.getParent();
        // Inserting at the header's current index places each new row after earlier ones: with the
        // header at 5, row A goes to 5 and its divider to 6, the header moves to 7, and row B then
        // goes to 7, so rows keep call order.
        int index = parent.indexOfChild(genOpsHeader);
        // Inflated with no parent, so the row's layout params come from addView below rather than
        // from a root.
        final View v = inflater.inflate(R.layout.inspection_question, null);
        // The row is tagged with the question id, which is a random UUID and so differs on each
        // build of the form.
        v.setTag(question.getId());
        TextView title = v.findViewById(R.id.iqTitle);
        title.setText(String.format("%s:", question.getTitle()));
        TextView notes = v.findViewById(R.id.iqNote);
        // The note line is filled with whatever note the question holds when the row is created.
        notes.setText(getString(R.string.inspectionNotes, question.getNotes()));
        v.findViewById(R.id.iqAddNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText editText = new EditText(getActivity());
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setView(editText);
                adb.setPositiveButton(R.string.inspectionAddNote, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A confirmed note replaces any earlier note, and an empty entry stores an
                        // empty string.
                        question.setNotes(editText.getEditableText().toString());
                        for(SurveyQuestion sq : questions){
                            if(question.getId().equals(sq.getId())){
                                sq.setNotes(question.getNotes());
                            }
                        }
                        TextView notes = v.findViewById(R.id.iqNote);
                        notes.setText(getString(R.string.inspectionNotes, question.getNotes()));
                    }
                });
                adb.setNegativeButton(R.string.dialogCancelBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                adb.show();
            }
        });
        RadioGroup rg = v.findViewById(R.id.iqRadios);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the newly checked button; any other id, such as -1 when the check
                // is cleared, matches no case and leaves isOk unchanged.
                switch (i){
                    case R.id.iqOkBtn:
                        question.setOk(true);
                        break;
                    case R.id.iqNotOkBtn:
                        question.setOk(false);
                        break;
                }
                // Copies the answer onto every entry in questions whose id matches, which is the
                // list saveCsv reads.
                for(SurveyQuestion sq : questions){
                    if(sq.getId().equals(question.getId())){
                        sq.setOk(question.isOk());
                    }
                }
            }
        });
        // The question is appended before its row is inserted, so questions holds questions in the
        // order createQuestions calls these methods.
        questions.add(question);
        parent.addView(v, index);
        // A divider goes between this row and the next view; the last question of a section passes
        // false so the next section header follows directly.
        if(addDivider){
            ImageView divider = new ImageView(getActivity());
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPx(getActivity(), 1));
            divider.setBackgroundColor(Color.parseColor("#dddddd"));
            // index + 1 places the divider right after the row just inserted, ahead of the header,
            // which has shifted to index + 2.
            parent.addView(divider, index+1, lp);
        }
    }

    /**
     * Same as addLightsQuestion, but rows go just above the safety equipment header, at the end of
     * the general operations section.
     */
    public void addGenOpsQuestion(final SurveyQuestion question, LayoutInflater inflater, boolean addDivider){
        View safeEquipHeader = findViewById(R.id.ifSafeEquipHeader);
        final ViewGroup parent = (ViewGroup)safeEquipHeader.getParent();
        int index = parent.indexOfChild(safeEquipHeader);
        final View v = inflater.inflate(R.layout.inspection_question, null);
        v.setTag(question.getId());
        TextView title = v.findViewById(R.id.iqTitle);
        title.setText(String.format("%s:", question.getTitle()));
        TextView notes = v.findViewById(R.id.iqNote);
        notes.setText(getString(R.string.inspectionNotes, question.getNotes()));
        v.findViewById(R.id.iqAddNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText editText = new EditText(getActivity());
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setView(editText);
                adb.setPositiveButton(R.string.inspectionAddNote, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        question.setNotes(editText.getEditableText().toString());
                        for(SurveyQuestion sq : questions){
                            if(question.getId().equals(sq.getId())){
                                sq.setNotes(question.getNotes());
                            }
                        }
                        TextView notes = v.findViewById(R.id.iqNote);
                        notes.setText(getString(R.string.inspectionNotes, question.getNotes()));
                    }
                });
                adb.setNegativeButton(R.string.dialogCancelBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                adb.show();
            }
        });
        RadioGroup rg = v.findViewById(R.id.iqRadios);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.iqOkBtn:
                        question.setOk(true);
                        break;
                    case R.id.iqNotOkBtn:
                        question.setOk(false);
                        break;
                }
                for(SurveyQuestion sq : questions){
                    if(sq.getId().equals(question.getId())){
                        sq.setOk(question.isOk());
                    }
                }
            }
        });
        questions.add(question);
        parent.addView(v, index);
        if(addDivider){
            ImageView divider = new ImageView(getActivity());
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPx(getActivity(), 1));
            divider.setBackgroundColor(Color.parseColor("#dddddd"));
            parent.addView(divider, index+1, lp);
        }
    }

    /**
     * Same as addLightsQuestion, but rows go just above the tires header, at the end of the safety
     * equipment section.
     */
    public void addSafeEquipQuestion(final SurveyQuestion question, LayoutInflater inflater, boolean addDivider){
        View tiresHeader = findViewById(R.id.ifTiresHeader);
        final ViewGroup parent = (ViewGroup)tiresHeader.getParent();
        int index = parent.indexOfChild(tiresHeader);
        final View v = inflater.inflate(R.layout.inspection_question, null);
        v.setTag(question.getId());
        TextView title = v.findViewById(R.id.iqTitle);
        title.setText(String.format("%s:", question.getTitle()));
        TextView notes = v.findViewById(R.id.iqNote);
        notes.setText(getString(R.string.inspectionNotes, question.getNotes()));
        v.findViewById(R.id.iqAddNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText editText = new EditText(getActivity());
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setView(editText);
                adb.setPositiveButton(R.string.inspectionAddNote, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        question.setNotes(editText.getEditableText().toString());
                        for(SurveyQuestion sq : questions){
                            if(question.getId().equals(sq.getId())){
                                sq.setNotes(question.getNotes());
                            }
                        }
                        TextView notes = v.findViewById(R.id.iqNote);
                        notes.setText(getString(R.string.inspectionNotes, question.getNotes()));
                    }
                });
                adb.setNegativeButton(R.string.dialogCancelBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                adb.show();
            }
        });
        RadioGroup rg = v.findViewById(R.id.iqRadios);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.iqOkBtn:
                        question.setOk(true);
                        break;
                    case R.id.iqNotOkBtn:
                        question.setOk(false);
                        break;
                }
                for(SurveyQuestion sq : questions){
                    if(sq.getId().equals(question.getId())){
                        sq.setOk(question.isOk());
                    }
                }
            }
        });
        questions.add(question);
        parent.addView(v, index);
        if(addDivider){
            ImageView divider = new ImageView(getActivity());
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPx(getActivity(), 1));
            divider.setBackgroundColor(Color.parseColor("#dddddd"));
            parent.addView(divider, index+1, lp);
        }
    }

    /**
     * Same as addLightsQuestion, but rows go just above the damage header, at the end of the tires
     * section.
     */
    public void addTiresQuestion(final SurveyQuestion question, LayoutInflater inflater, boolean addDivider){
        View notDamageHeader = findViewById(R.id.ifNotDamageHeader);
        final ViewGroup parent = (ViewGroup)notDamageHeader.getParent();
        int index = parent.indexOfChild(notDamageHeader);
        final View v = inflater.inflate(R.layout.inspection_question, null);
        v.setTag(question.getId());
        TextView title = v.findViewById(R.id.iqTitle);
        title.setText(String.format("%s:", question.getTitle()));
        TextView notes = v.findViewById(R.id.iqNote);
        notes.setText(getString(R.string.inspectionNotes, question.getNotes()));
        v.findViewById(R.id.iqAddNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText editText = new EditText(getActivity());
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setView(editText);
                adb.setPositiveButton(R.string.inspectionAddNote, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        question.setNotes(editText.getEditableText().toString());
                        for(SurveyQuestion sq : questions){
                            if(question.getId().equals(sq.getId())){
                                sq.setNotes(question.getNotes());
                            }
                        }
                        TextView notes = v.findViewById(R.id.iqNote);
                        notes.setText(getString(R.string.inspectionNotes, question.getNotes()));
                    }
                });
                adb.setNegativeButton(R.string.dialogCancelBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                adb.show();
            }
        });
        RadioGroup rg = v.findViewById(R.id.iqRadios);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.iqOkBtn:
                        question.setOk(true);
                        break;
                    case R.id.iqNotOkBtn:
                        question.setOk(false);
                        break;
                }
                for(SurveyQuestion sq : questions){
                    if(sq.getId().equals(question.getId())){
                        sq.setOk(question.isOk());
                    }
                }
            }
        });
        questions.add(question);
        parent.addView(v, index);
        if(addDivider){
            ImageView divider = new ImageView(getActivity());
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPx(getActivity(), 1));
            divider.setBackgroundColor(Color.parseColor("#dddddd"));
            parent.addView(divider, index+1, lp);
        }
    }

    /**
     * Builds the 18 questions, in four sections of 5, 6, 4 and 3. It needs the inflated view,
     * since each add method looks up a header with findViewById, so it runs from onStart.
     */
    public void createQuestions(){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // Each question gets a fresh random UUID; the answer and note listeners match entries in
        // questions by this id.
        SurveyQuestion headlightQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionHeadlights));
        addLightsQuestion(headlightQ, inflater, true);

        SurveyQuestion brakeQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionBrakeLights));
        addLightsQuestion(brakeQ, inflater, true);

        SurveyQuestion tailQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionTailLights));
        addLightsQuestion(tailQ, inflater, true);

        SurveyQuestion reverseQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionReverseLights));
        addLightsQuestion(reverseQ, inflater, true);

        SurveyQuestion turnQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionTurnSignals));
        // The last question of each section passes false for addDivider, so no divider sits above
        // the next header.
        addLightsQuestion(turnQ, inflater, false);

        SurveyQuestion wipersQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionWipers));
        addGenOpsQuestion(wipersQ, inflater, true);

        SurveyQuestion brakingQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionBraking));
        addGenOpsQuestion(brakingQ, inflater, true);

        SurveyQuestion mirrorQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionMirrors));
        addGenOpsQuestion(mirrorQ, inflater, true);

        SurveyQuestion rearViewQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionRearView));
        addGenOpsQuestion(rearViewQ, inflater, true);

        SurveyQuestion windshieldQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionWindshield));
        addGenOpsQuestion(windshieldQ, inflater, true);

        SurveyQuestion hornQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionHorn));
        addGenOpsQuestion(hornQ, inflater, false);

        SurveyQuestion seatbeltsQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionSeatbelts));
        addSafeEquipQuestion(seatbeltsQ, inflater, true);

        SurveyQuestion flaresQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionFlares));
        addSafeEquipQuestion(flaresQ, inflater, true);

        SurveyQuestion spareTireQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionSpareTire));
        addSafeEquipQuestion(spareTireQ, inflater, true);

        SurveyQuestion firstAidQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionFirstAid));
        addSafeEquipQuestion(firstAidQ, inflater, false);

        SurveyQuestion treadsQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionTreads));
        addTiresQuestion(treadsQ, inflater, true);

        SurveyQuestion puncturesQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionPunctures));
        addTiresQuestion(puncturesQ, inflater, true);

        SurveyQuestion bulgeQ = new SurveyQuestion(UUID.randomUUID().toString(), getString(R.string.questionBulges));
        addTiresQuestion(bulgeQ, inflater, false);
    }

    /**
     * Left empty: this screen does nothing with delivery updates.
     */
    @Override
    public void deliveriesReady() {

    }

    @Override
    public void deliveriesChangedFromForeground() {

    }
}
