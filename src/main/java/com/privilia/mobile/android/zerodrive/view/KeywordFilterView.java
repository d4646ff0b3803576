/*
 * Reports the keyword typed into the filter field only after typing pauses. Every text change
 * restarts a StepAnimator run, and the run's onFinish passes the field's whole text to the
 * KeywordListener, if one is set. destroy stops the timer and clears the timer and field
 * references.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.privilia.mobile.android.util21.StepAnimator;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;

public class KeywordFilterView extends AnimatedPanel implements TextWatcher,
    View.OnClickListener, StepAnimator.Listener {
  public static interface KeywordListener {
    public void onKeyword(String s);
  }
  
  private KeywordListener keywordListener;
  private StepAnimator debounceTimer;
  private EditText keywordField;
  /**
   * Only used to derive debounceDelay.
   */
  private int debounceStart;
  private int debounceDelay;

  public KeywordFilterView(Context context, View view) {
    super(context, view);
    
    debounceStart = 500;
    // 500 divided by the 100 the timer is built with gives a run of 5 steps.
    debounceDelay = debounceStart / 100;
    debounceTimer = new StepAnimator(100);
    initNothing();
    findViews();
    bindListeners();
  }

  private void initNothing() {
  }

  private void notifyKeywordChanged(String keyword) {
    if (keywordListener != null) {
      keywordListener.onKeyword(keyword);
    }
  }

  private void findViews() {
    keywordField = (EditText) view.findViewById(R.id.FilterKeywordEditText);
  }

  private void bindListeners() {
    keywordField.addTextChangedListener(this);
    debounceTimer.setListener(this);
  }

  @Override
  public void destroy() {
    debounceTimer.stop();
    debounceTimer = null;
    keywordField = null;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
  }

  @Override
  public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
  }

  @Override
  public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
  }

  @Override
  public void afterTextChanged(Editable arg0) {
    // restart the delay so the keyword is only reported once typing pauses
    debounceTimer.stop();
    debounceTimer.start(0, debounceDelay, 1);
  }

  @Override
  public void onStart(StepAnimator m) {
  }

  @Override
  public void onStep(StepAnimator m, int step) {
  }

  @Override
  public void onProgress(StepAnimator m, int pos, int totalStep) {
  }

  @Override
  public void onFinish(StepAnimator m) {
    // The whole current text is sent, including an empty string once the field has been cleared.
    notifyKeywordChanged(keywordField.getText().toString());
  }

  public void setListener(KeywordListener l) {
    keywordListener = l;
  }
}
