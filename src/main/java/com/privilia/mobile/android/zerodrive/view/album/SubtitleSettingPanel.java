/*
 * Subtitle settings panel: the user picks a subtitle file for the current DriveFile and sets its
 * text charset, font and background colours, font size, padding and a signed time offset. Charset,
 * colour, size and padding choices are saved to Settings2 and reported through
 * SubtitleSettingListener, while track selections are passed on to a separate TrackListener. The
 * constructor reads resources and saved settings, builds the adapters, finds the views, registers
 * this object as the listener of every control and only then sets ready, which gates time-offset
 * text notifications. Finding subtitles takes two calls: a load click raises onFileSelected and
 * shows progress until the owner answers with setSubtitleItems.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter2.SubtitleFileAdapter;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.listeners.TrackListener;
import com.privilia.mobile.android.zerodrive.util.AppConfig;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class SubtitleSettingPanel
      extends AnimatedPanel
      implements
      TextWatcher,
      View.OnClickListener,
      View.OnFocusChangeListener,
      AdapterView.OnItemSelectedListener,
      CompoundButton.OnCheckedChangeListener,
      SeekBar.OnSeekBarChangeListener,
      TrackListener,
      ColorPickerDialog.OnColorChangedListener {
  // 0 = font color, 1 = background color
  private int colorTarget = 0;
  /**
   * Spinner position of the saved charset; position 0 is reserved for the auto-detect entry
   * inserted ahead of the real charset names.
   */
  private int charsetIndex = 0;
  /**
   * Sign used by applyTimeOffset: true negates the summed milliseconds. It follows the toggle
   * through onCheckedChanged.
   */
  private boolean negativeOffset = true;

  /**
   * Callbacks the owner implements to apply each setting; the notify helpers invoke them only when
   * a listener has been set.
   */
  public interface SubtitleSettingListener {
    public void onCharsetChanged(String name);

    public void onFontColorChanged(int color);

    public void onBackgroundColorChanged(int color);

    public void onFontSizeChanged(int size);

    public void onPaddingChanged(int padding);

    public void onTimeOffsetChanged(long offset);

    public void onFileSelected(DriveFile file);

    public void onSubtitleSelected(FileSource file);
  }

  /**
   * Accepts a keystroke only if it is a single digit and the text it would produce parses to a
   * number within minLimit..maxLimit inclusive.
   */
  class RangeInputFilter implements InputFilter {
    int minLimit = 0;
    int maxLimit = 100;
    /**
     * Reused buffer for building the candidate text, so no new builder is allocated on each
     * keystroke.
     */
    StringBuilder adjacentSource = new StringBuilder();
    /**
     * matches() needs the whole source to be one digit, so a multi-character insertion such as
     * pasting "12" is dropped entirely.
     */
    Pattern p = Pattern.compile("[\\d]");

    public RangeInputFilter(int min, int max) {
      this.setMin(min);
      this.setMax(max);
    }

    public void setMin(int min) {
      minLimit = min;
    }

    public void setMax(int max) {
      maxLimit = max;
    }

    @Override
    public CharSequence filter(
          CharSequence source,
          int start,
          int end,
          Spanned dest,
          int dstart,
          int dend) {
      // An empty source is a deletion; it passes through unchanged so a field can be cleared.
      if (!source.equals("")) {
        if (!p.matcher(source).matches()) {
          // A non-digit becomes the empty string, which the final return hands back, so the
          // character is discarded.
          source = "";
        } else {
          // Builds the text the edit would produce: dest with the range dstart..dend replaced by
          // source. Example: the hour field (0..23) holds "2". Typing "5" at the end gives "25",
          // which is above 23, so the key is dropped; typing "1" gives "21", which is kept.
          adjacentSource.setLength(0);
          adjacentSource.append(dest);
          adjacentSource.delete(dstart, dend);
          adjacentSource.insert(dstart, source);
          int input = NumberParser.parseInt(adjacentSource.toString());
          if (input >= minLimit && input <= maxLimit) {
            return source;
          } else {
            return "";
          }
        }
      }
      return source;
    }
  }

  private ArrayAdapter<String> charsetAdapter;
  private View fontColorView;
  private SeekBar fontSizeSeekBar;
  private View backgroundColorView;
  private SeekBar paddingSeekBar;
  private ToggleButton timeOffsetNegativeToggle;
  private EditText timeOffsetHourEdit;
  private EditText timeOffsetMinuteEdit;
  private EditText timeOffsetSecondEdit;
  private EditText timeOffsetMilliEdit;
  private LinearLayout colorLayout;
  private LinearLayout subtitleLayout;
  private Spinner fileSpinner;
  private SubtitleFileAdapter trackAdapter;
  private ImageView fileLoadImage;
  private ProgressBar fileLoadProgress;
  private Spinner charsetSpinner;
  private String charsetName;
  private int fontColor;
  private int fontColorDefault;
  private int fontSize;
  private int fontSizeMin;
  private int fontSizeMax;
  private int fontSizeDefault;
  private int backgroundColor;
  private int backgroundColorDefault;
  private int padding;
  private int paddingMin;
  private int paddingMax;
  private int paddingDefault;
  private SubtitleSettingListener listener;
  private boolean vertical = false;
  /**
   * True from a search request until setSubtitleItems or a clear arrives; it switches the load
   * button to the progress bar.
   */
  private boolean loading = false;

  /**
   * Backing list for fileSpinner. onClick uses spinner positions as indexes into it, so its order
   * must match the adapter's.
   */
  private ArrayList<FileSource> subtitleItems = new ArrayList<FileSource>();
  /**
   * Item last sent through onSubtitleSelected; cleared by setFile and by the clear methods.
   */
  private FileSource selectedItem;
  private DriveFile currentFile;
  /**
   * Stays false during construction so the text set by resetTimeOffset does not reach
   * applyTimeOffset through onTextChanged.
   */
  private boolean ready = false;

  private TrackListener trackListener;

  public SubtitleSettingPanel(Context context, View view) {
    super(context, view);
    // findViews needs the adapters and values prepared by initDefaults, and bindListeners needs
    // the views found by findViews. Any callbacks triggered by resetTimeOffset after binding find
    // no listener set yet, so nothing is reported.
    initDefaults();
    findViews();
    bindListeners();
    updateOrientation();
    resetTimeOffset();

    updateLoadingState();
    updateFileSpinner();
    // Set last, so only later edits to the offset fields report the offset.
    ready = true;
  }

  @Override
  public void destroy() {
    // Only the panel's own item list is emptied; adapters and listeners are left in place.
    subtitleItems.clear();
  }

  /**
   * The first argument is stored as colorTarget (0 font, 1 background), which onColorChanged reads
   * to decide where the picked colour goes. The alpha slider is shown, so the returned int can
   * carry transparency.
   */
  private void showColorPicker(int title, int color) {
    this.colorTarget = title;

    ColorPickerDialog dialog = new ColorPickerDialog(
          this.context,
          color);
    dialog.setOnColorChangedListener(this);
    dialog.setAlphaSliderVisible(true);
    dialog.show();
  }

  // ----------------------------------------------------------------------
  // Listener delegators
  private void notifyTimeOffset(long offset) {
    if (listener != null) {
      listener.onTimeOffsetChanged(offset);
    }
  }

  private void notifySubtitleSelected(FileSource item) {
    if (listener != null) {
      listener.onSubtitleSelected(item);
    }
  }

  private void notifyCharsetChanged(String charsetName) {
    if (listener != null) {
      listener.onCharsetChanged(charsetName);
    }
  }

  private void notifyFontColor(int fontColor) {
    if (listener != null) {
      listener.onFontColorChanged(fontColor);
    }
  }

  private void notifyFile(DriveFile drive) {
    if (listener != null) {
      listener.onFileSelected(drive);
    }
  }

  private void notifyTrack(Track track) {
    if (trackListener != null) {
      trackListener.onTrackSelected(track);
    }
  }

  private void notifyBackgroundColor(int bgColor) {
    if (listener != null) {
      listener.onBackgroundColorChanged(bgColor);
    }
  }

  private void notifyFontSize(int fontSize) {
    if (listener != null) {
      listener.onFontSizeChanged(fontSize);
    }
  }

  private void notifyPadding(int fontSize) {
    if (listener != null) {
      listener.onPaddingChanged(fontSize);
    }
  }

  private void initDefaults() {
    // Ranges and defaults come from integer and colour resources. The saved Settings2 values below
    // fall back to these defaults.
    fontSizeMin = context.getResources().getInteger(
          R.integer.SubtitleSettingFontMin);
    fontSizeMax = context.getResources().getInteger(
          R.integer.SubtitleSettingFontMax);
    fontSizeDefault = context.getResources().getInteger(
          R.integer.SubtitleSettingFontDefault);
    paddingMin = context.getResources().getInteger(
          R.integer.SubtitleSettingPaddingMin);
    paddingMax = context.getResources().getInteger(
          R.integer.SubtitleSettingPaddingMax);
    paddingDefault = context.getResources().getInteger(
          R.integer.SubtitleSettingPaddingDefault);
    fontColorDefault = context.getResources().getColor(
          R.color.SubtitleSettingFontDefaultColor);
    backgroundColorDefault = context.getResources().getColor(
          R.color.SubtitleSettingBackgroundDefaultColor);

    charsetName = Settings2.getSubtitleCharsetName(this.context);
    fontColor = Settings2.getSubtitleFontColor(this.context, fontColorDefault);
    fontSize = Settings2.getSubtitleFontSize(this.context, fontSizeDefault);
    backgroundColor = Settings2.getSubtitleBackgroundColor(this.context, backgroundColorDefault);
    padding = Settings2.getSubtitlePadding(this.context, paddingDefault);

    trackAdapter = new SubtitleFileAdapter(this.context);

    // ----------------------------------------------------------------------
    // CharsetName spinner
    charsetAdapter = new ArrayAdapter<String>(
          context,
          R.layout.audio_equalize_spinner_item);
    charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ArrayList<String> charsetList = new ArrayList<String>();
    // Charset.availableCharsets is a sorted map, so the spinner lists canonical names in that
    // sorted order.
    for (String name : Charset.availableCharsets().keySet()) {
      charsetList.add(name);
    }
    // The search runs before the auto-detect entry is inserted, so the +1 shifts the found index
    // past it. Example: a saved "UTF-8" at list index 7 selects spinner position 8. An empty or
    // unknown saved name leaves 0, which is auto-detect.
    charsetIndex = 0;
    if (!TextUtils.isEmpty(charsetName)) {
      for (String name : charsetList) {
        if (charsetName.equals(name)) {
          charsetIndex = charsetList.lastIndexOf(name) + 1;
          break;
        }
      }
    }

    charsetList.add(0, context.getResources().getString(
          R.string.SubtitleSettingCharsetAutoDetect));
    charsetAdapter.addAll(charsetList);
  }

  private void findViews() {
    colorLayout = (LinearLayout) view
          .findViewById(R.id.SubtitleSettingColorLinearLayout);
    subtitleLayout = (LinearLayout) view
          .findViewById(R.id.SubtitleSettingLinearLayout);

    // File
    fileSpinner = (Spinner) view.findViewById(R.id.SubtitleSettingFileSpinner);
    fileSpinner.setAdapter(trackAdapter);

    fileLoadImage = (ImageView) view.findViewById(R.id.SubtitleSettingFileLoadImageView);
    fileLoadProgress = (ProgressBar) view.findViewById(R.id.SubtitleSettingFileLoadProgressBar);

    // CharsetName
    charsetSpinner = (Spinner) view
          .findViewById(R.id.SubtitleSettingCharsetNameSpinner);
    charsetSpinner.setAdapter(charsetAdapter);
    charsetSpinner.setSelection(charsetIndex);

    fontColorView = view
          .findViewById(R.id.SubtitleSettingFontColorView);
    fontColorView.setBackgroundColor(fontColor);

    fontSizeSeekBar = (SeekBar) view
          .findViewById(R.id.SubtitleSettingFontSizeSeekBar);
    // SeekBar progress starts at 0, so the bar stores the offset from the minimum. Example: with
    // min 12, max 40 and size 20, the bar gets max 28 and progress 8. onProgressChanged adds the
    // minimum back.
    fontSizeSeekBar.setMax(fontSizeMax - fontSizeMin);
    fontSizeSeekBar.setProgress(fontSize - fontSizeMin);

    backgroundColorView = view
          .findViewById(R.id.SubtitleSettingBackgroundColorView);
    backgroundColorView.setBackgroundColor(backgroundColor);

    paddingSeekBar = (SeekBar) view
          .findViewById(R.id.SubtitleSettingPaddingSeekBar);
    paddingSeekBar.setMax(paddingMax - paddingMin);
    paddingSeekBar.setProgress(padding - paddingMin);

    timeOffsetNegativeToggle = (ToggleButton) view
          .findViewById(R.id.SubtitleSettingTimeOffsetNagetiveToggleButton);

    timeOffsetHourEdit = (EditText) view
          .findViewById(R.id.SubtitleSettingTimeOffsetHourEditText);
    // Each time field is capped to its unit's range as the user types. onFocusChange puts "0" back
    // into any field left empty.
    timeOffsetHourEdit.setFilters(new RangeInputFilter[] {
          new RangeInputFilter(0, 23),
    });

    timeOffsetMinuteEdit = (EditText) view
          .findViewById(R.id.SubtitleSettingTimeOffsetMinuteEditText);
    timeOffsetMinuteEdit.setFilters(new RangeInputFilter[] {
          new RangeInputFilter(0, 59),
    });

    timeOffsetSecondEdit = (EditText) view
          .findViewById(R.id.SubtitleSettingTimeOffsetSecondEditText);
    timeOffsetSecondEdit.setFilters(new RangeInputFilter[] {
          new RangeInputFilter(0, 59),
    });

    timeOffsetMilliEdit = (EditText) view
          .findViewById(R.id.SubtitleSettingTimeOffsetMilleSecondEditText);
    timeOffsetMilliEdit.setFilters(new RangeInputFilter[] {
          new RangeInputFilter(0, 999),
    });
  }

  private void bindListeners() {
    // This one object handles all the controls; onClick, onItemSelected and onProgressChanged tell
    // the sources apart by id or by reference.
    fileSpinner.setOnItemSelectedListener(this);
    fileLoadImage.setOnClickListener(this);
    fileLoadProgress.setOnClickListener(this);

    charsetSpinner.setOnItemSelectedListener(this);
    fontColorView.setOnClickListener(this);
    fontSizeSeekBar.setOnSeekBarChangeListener(this);
    backgroundColorView.setOnClickListener(this);
    paddingSeekBar.setOnSeekBarChangeListener(this);

    timeOffsetNegativeToggle.setOnCheckedChangeListener(this);
    timeOffsetHourEdit.setOnFocusChangeListener(this);
    timeOffsetMinuteEdit.setOnFocusChangeListener(this);
    timeOffsetSecondEdit.setOnFocusChangeListener(this);
    timeOffsetMilliEdit.setOnFocusChangeListener(this);

    timeOffsetHourEdit.addTextChangedListener(this);
    timeOffsetMinuteEdit.addTextChangedListener(this);
    timeOffsetSecondEdit.addTextChangedListener(this);
    timeOffsetMilliEdit.addTextChangedListener(this);
  }

  private void updateOrientation() {
    // Orientation follows the global AppConfig.portrait: stacked vertically in portrait, side by
    // side otherwise.
    if (AppConfig.portrait) {
      colorLayout.setOrientation(LinearLayout.VERTICAL);
    } else {
      colorLayout.setOrientation(LinearLayout.HORIZONTAL);
    }
  }

  /**
   * After construction, each setText below fires onTextChanged, so the zero offset is reported
   * once per field.
   */
  public void resetTimeOffset() {
    negativeOffset = true;
    timeOffsetNegativeToggle.setChecked(negativeOffset);

    resetTimeOffsetFields();
  }

  private void resetTimeOffsetFields() {
    timeOffsetHourEdit.setText("0");
    timeOffsetMinuteEdit.setText("0");
    timeOffsetSecondEdit.setText("0");
    timeOffsetMilliEdit.setText("0");
  }

  private void applyTimeOffset() {
    long hourMilli = NumberParser.parseLong(timeOffsetHourEdit.getText()
          .toString());
    long minuteMilli = NumberParser.parseLong(
          timeOffsetMinuteEdit.getText().toString());
    long secondMilli = NumberParser.parseLong(
          timeOffsetSecondEdit.getText().toString());
    long milleMilli = NumberParser.parseLong(
          timeOffsetMilliEdit.getText().toString());
    // Example: 1 h, 2 min, 3 s and 4 ms give 3,600,000 + 120,000 + 3,000 + 4 = 3,723,004 ms,
    // reported as -3,723,004 while the negative toggle is checked.
    long timeOffset = hourMilli * 3600000 + minuteMilli * 60000 + secondMilli * 1000
          + milleMilli;
    notifyTimeOffset(negativeOffset ? -timeOffset : timeOffset);
  }

  private void refreshSubtitleList() {
    // Pushes the current list into the spinner adapter and tells the spinner to redraw.
    trackAdapter.setItems(subtitleItems);
    trackAdapter.notifyDataSetChanged();
  }

  private void updateFileSpinner() {
    // The file spinner is shown only when there is at least one subtitle candidate.
    if (subtitleItems.isEmpty()) {
      fileSpinner.setVisibility(View.GONE);
    } else {
      fileSpinner.setVisibility(View.VISIBLE);
    }
  }

  private void updateLoadingState() {
    // Progress is shown while a search is pending, and also once an item has been chosen from a
    // non-empty list; otherwise the load button is shown.
    if (loading) {
      fileLoadImage.setVisibility(View.GONE);
      fileLoadProgress.setVisibility(View.VISIBLE);
    } else if (selectedItem != null && !subtitleItems.isEmpty()) {
      fileLoadImage.setVisibility(View.GONE);
      fileLoadProgress.setVisibility(View.VISIBLE);
    } else {
      fileLoadImage.setVisibility(View.VISIBLE);
      fileLoadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Also empties the item list; unlike setSubtitleItems, it does not call refreshSubtitleList or
   * updateFileSpinner.
   */
  public void clearSelection() {
    loading = false;
    selectedItem = null;
    subtitleItems.clear();
    fileSpinner.setSelection(-1);
    updateLoadingState();
  }

  @Override
  public void onColorChanged(int color) {
    // Routes the colour by colorTarget: updates the swatch, saves the colour and notifies the
    // listener. Any other target value is ignored.
    if (colorTarget == 0) {
      fontColor = color;
      fontColorView.setBackgroundColor(fontColor);
      Settings2.setSubtitleFontColor(context, fontColor);
      notifyFontColor(fontColor);
    } else if (colorTarget == 1) {
      backgroundColor = color;
      backgroundColorView.setBackgroundColor(backgroundColor);
      Settings2.setSubtitleBackgroundColor(context, backgroundColor);
      notifyBackgroundColor(backgroundColor);
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Any edit in any of the four fields recomputes the whole offset from all four, so typing "12"
    // in minutes reports once after each digit.
    if (ready) {
      applyTimeOffset();
    }
  }

  @Override
  public void onTrackSelected(Track track) {
    // Selections coming from a track source are passed on unchanged to trackListener.
    notifyTrack(track);
  }

  // ----------------------------------------------------------------------
  // Listener
  public void setListener(SubtitleSettingListener listener) {
    this.listener = listener;
  }

  /**
   * The owner's answer to onFileSelected. The items are copied into the panel's own list, so later
   * changes to the caller's list do not affect it, and the pending search ends.
   */
  public void setSubtitleItems(ArrayList<FileSource> items) {
    subtitleItems.clear();
    subtitleItems.addAll(items);
    refreshSubtitleList();
    loading = false;
    updateLoadingState();
    updateFileSpinner();
  }

  public void setVertical(boolean vertical) {
    // The flag is stored, but updateOrientation decides from AppConfig.portrait.
    this.vertical = vertical;
    updateOrientation();
  }

  public int getFontColor() {
    return fontColor;
  }

  public int getFontSize() {
    return fontSize;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public int getPadding() {
    return padding;
  }

  public void refreshOrientation() {
    updateOrientation();
  }

  public void clearSubtitleSelection() {
    selectedItem = null;
    loading = false;
    updateLoadingState();
  }

  public void clearSelectionState() {
    selectedItem = null;
    loading = false;
    updateLoadingState();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Flipping the sign reports the new offset at once, without waiting for a text edit.
    negativeOffset = isChecked;
    applyTimeOffset();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == fontColorView.getId()) {
      showColorPicker(0, fontColor);
    } else if (v.getId() == backgroundColorView.getId()) {
      showColorPicker(1, backgroundColor);
    } else if (v.getId() == fileLoadImage.getId()) {
      // With no candidates yet, a click asks the owner to search for subtitles of currentFile and
      // shows progress.
      if (subtitleItems.isEmpty()) {
        // Find Subtitle
        loading = true;
        updateLoadingState();
        notifyFile(currentFile);
      } else {
        // Load Subtitle
        int position = fileSpinner.getSelectedItemPosition();
        if (position != Spinner.INVALID_POSITION) {
          selectedItem = subtitleItems.get(position);
          updateLoadingState();
          notifySubtitleSelected(selectedItem);
        }
      }
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (v.getId() == timeOffsetHourEdit.getId()) {
      // A field left empty when it loses focus is refilled with "0". That edit goes through
      // onTextChanged and reports the offset again.
      if (!hasFocus) {
        if (timeOffsetHourEdit.getText().length() == 0) {
          timeOffsetHourEdit.setText("0");
        }
      }
    } else if (v.getId() == timeOffsetMinuteEdit.getId()) {
      if (!hasFocus) {
        if (timeOffsetMinuteEdit.getText().length() == 0) {
          timeOffsetMinuteEdit.setText("0");
        }
      }
    } else if (v.getId() == timeOffsetSecondEdit.getId()) {
      if (!hasFocus) {
        if (timeOffsetSecondEdit.getText().length() == 0) {
          timeOffsetSecondEdit.setText("0");
        }
      }
    } else if (v.getId() == timeOffsetMilliEdit.getId()) {
      if (!hasFocus) {
        if (timeOffsetMilliEdit.getText().length() == 0) {
          timeOffsetMilliEdit.setText("0");
        }
      }
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position,
        long id) {
    // Only the charset spinner is handled here; the file spinner's choice is read when the load
    // button is clicked. Position 0 is saved as the empty name, which initDefaults maps back to
    // auto-detect.
    if (parent.getId() == charsetSpinner.getId()) {
      if (position == 0) {
        charsetName = "";
      } else {
        charsetName = charsetAdapter.getItem(position);
      }
      Settings2.setSubtitleCharsetName(context, charsetName);
      notifyCharsetChanged(charsetName);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> arg0) {
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser) {
    // Only user drags are saved, so the setProgress calls in findViews do not overwrite settings.
    if (fromUser) {
      if (seekBar == fontSizeSeekBar) {
        fontSize = fontSizeMin + progress;
        Settings2.setSubtitleFontSize(context, fontSize);
        notifyFontSize(fontSize);
      } else if (seekBar == paddingSeekBar) {
        padding = paddingMin + progress;
        Settings2.setSubtitlePadding(context, padding);
        notifyPadding(padding);
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

  public void setFile(DriveFile file) {
    // The file is compared by reference, so passing the same object again keeps the current list.
    // A different file resets the list, the selection and the loading state, and null hides the
    // subtitle section.
    if (currentFile != file) {
      currentFile = file;
      if (currentFile == null) {
        subtitleLayout.setVisibility(View.GONE);
      } else {
        subtitleLayout.setVisibility(View.VISIBLE);
      }

      subtitleItems.clear();
      refreshSubtitleList();
      fileSpinner.setSelection(Spinner.INVALID_POSITION);
      updateFileSpinner();
      loading = false;
      selectedItem = null;
      updateLoadingState();
    }
  }
}
