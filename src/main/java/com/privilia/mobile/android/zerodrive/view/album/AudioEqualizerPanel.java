/*
 * Drives a panel that sets up the platform Equalizer, BassBoost and Virtualizer effects, keeps
 * their values in an inner state object, and saves the user's choices through Settings2. The
 * constructor reads the saved settings, binds the views and listeners, and sets the initial
 * visibility. It then creates the three effects on audio session 0, and only after that sets the
 * initialized flag, so spinner callbacks that come earlier are ignored. Most listener callbacks
 * write a change to the state, to Settings2 and to the live effect. setAudioSession recreates the
 * effects for a new session and reapplies the state, and destroy releases them.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;

import java.util.ArrayList;

/**
 * 音频均衡器面板
 *
 */
public class AudioEqualizerPanel extends AnimatedPanel implements TextWatcher, View.OnClickListener,
		AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Holds the values the views and effects are synced from. Band levels use the Equalizer's
	 * level units; the views show them divided by 100 as decibels. bandLevels serves preset mode
	 * and customBandLevels serves custom mode, and the other methods choose between them by
	 * customMode.
	 */
	class EqualizerState {

		// 均衡器属性
		short minLevel;
		short maxLevel;
		/**
		 * Shifts levels so SeekBar progress starts at zero: minLevel -1500 gives offset 1500, so
		 * level 0 shows as progress 1500.
		 */
		int levelOffset;
		short bandCount;
		short[] bandLevels;
		/**
		 * Sized to bandCount by loadBandRanges; filled from the saved slot chosen by customIndex.
		 */
		short[] customBandLevels;
		/**
		 * Center frequencies as returned by Equalizer.getCenterFreq; divided by 1000 for display.
		 */
		int[] centerFrequencies;

		// 模式
		boolean customMode;
		short presetIndex;
		/**
		 * Index of the chosen custom slot, 0 to 4, matching the five names built in loadSettings.
		 */
		int customIndex;

		// 重低音
		boolean bassBoostSupported;
		boolean bassBoostEnabled;
		int bassBoostStrength;

		// 虚拟环绕器
		boolean virtualizerSupported;
		boolean virtualizerEnabled;
		int virtualizerStrength;

		// 其他
		int audioSession;

		/**
		 * audioSession starts at -1, so a first setAudioSession call with any other id counts as a
		 * change and releases the effects created on session 0.
		 */
		EqualizerState() {
			presetIndex = 0;
			customIndex = 0;
			audioSession = -1;
		}
	}

	// 视图
	private RadioButton presetRadioButton;
	private RadioButton customRadioButton;
	private LinearLayout presetLayout;
	private LinearLayout customLayout;

	// 预设模式的视图
	private ArrayList<String> presetNames = new ArrayList<String>();
	private Spinner presetSpinner;
	private ArrayAdapter<String> presetAdapter;
	/**
	 * Lets onItemSelected skip the first preset selection callback it sees after initialization.
	 */
	private boolean presetReady = false;

	// 自定义模式的视图
	private Spinner customSpinner;
	private ArrayAdapter<String> customAdapter;
	private ArrayList<String> customNames = new ArrayList<String>();
	private ImageView editImageView;
	private ImageView acceptImageView;
	private EditText customNameEditText;
	private boolean editing;
	private boolean customReady = false;

	// 均衡器的视图
	private LinearLayout bandsLayout;

	// 重低音和虚拟环绕器的视图
	private CheckBox virtualizerCheckBox;
	private SeekBar virtualizerSeekBar;
	private CheckBox bassBoostCheckBox;
	private SeekBar bassBoostSeekBar;

	// 音频效果组件
	private Equalizer equalizer;
	private BassBoost bassBoost;
	private Virtualizer virtualizer;

	// 各属性
	private EqualizerState state = new EqualizerState();

	/**
	 * Set last in the constructor; onItemSelected does nothing while it is false.
	 */
	private boolean initialized = false;

	/**
	 * 构造并初始化
	 *
	 * @param context
	 *            环境
	 * @param view
	 *            面板关联的视图
	 */
	public AudioEqualizerPanel(Context context, View view) {
		// Order matters: loadSettings must run before bindViews, which needs the adapters and
		// customMode. The effects are created after the views, because they fill bandsLayout and
		// update the check boxes and seek bars.
		super(context, view);

		loadSettings();

		bindViews();
		bindListeners();
		refreshViews();

		createEqualizer();
		createBassBoost();
		createVirtualizer();

		initialized = true;
	}

	/**
	 * Copies the saved mode, indices and effect values into state, and builds both spinner
	 * adapters. presetNames is still empty here and is filled later by loadPresets.
	 */
	private void loadSettings() {
		// 模式索引(Spinner上的选项)
		state.customMode = Settings2.isUseCustomEqualizers(context);
		state.customIndex = Settings2.getCustomEqualizersIndex(context);
		state.presetIndex = (short) Settings2.getPresetEqualizersIndex(context);
		// 重低音
		state.bassBoostEnabled = Settings2.isBassBoostEnable(context);
		state.bassBoostStrength = Settings2.getBassBoostStrength(context);
		// 虚拟环绕器
		state.virtualizerEnabled = Settings2.isVirtualizerEnable(context);
		state.virtualizerStrength = Settings2.getVirtualizerStrength(context);
		// 预设模式的选项
		presetAdapter = new ArrayAdapter<String>(context, R.layout.audio_equalize_spinner_item, presetNames);
		presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 自定义模式的选项
		String customFormat = context.getResources().getString(R.string.AudioEqualizerCustomName);
		// Five custom slots. A slot with no saved name gets the format string with its 1-based
		// number, so slot 0 is formatted with 1.
		for (int i = 0; i < 5; i++) {
			String name = Settings2.getCustomEqualizerName(context, i);
			if (TextUtils.isEmpty(name)) {
				name = String.format(customFormat, i + 1);
			}
			customNames.add(name);
		}
		customAdapter = new ArrayAdapter<String>(context, R.layout.audio_equalize_spinner_item, customNames);
		customAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	}

	/**
	 * 绑定控件
	 */
	private void bindViews() {
		presetRadioButton = (RadioButton) view.findViewById(R.id.AudioEqualizerPresetEqualizerRadioButton);
		customRadioButton = (RadioButton) view.findViewById(R.id.AudioEqualizerCustomEqualizerRadioButton);
		// The radio button is checked before bindListeners runs, so no onCheckedChanged fires and
		// nothing is written back to Settings2.
		if (state.customMode) {
			customRadioButton.setChecked(true);
		} else {
			presetRadioButton.setChecked(true);
		}

		presetLayout = (LinearLayout) view.findViewById(R.id.AudioEqualizerPresetEqualizerLinearLayout);
		customLayout = (LinearLayout) view.findViewById(R.id.AudioEqualizerCustomEqualizerLinearLayout);
		presetSpinner = (Spinner) view.findViewById(R.id.AudioEqualizerPresetEqualizerSpinner);
		presetSpinner.setAdapter(presetAdapter);
		presetSpinner.setSelection(state.presetIndex);
		customSpinner = (Spinner) view.findViewById(R.id.AudioEqualizerCustomEqualizerSpinner);
		customSpinner.setAdapter(customAdapter);
		customSpinner.setSelection(state.customIndex);
		editImageView = (ImageView) view.findViewById(R.id.AudioEqualizerCustomEditImageView);
		acceptImageView = (ImageView) view.findViewById(R.id.AudioEqualizerCustomAcceptImageView);
		customNameEditText = (EditText) view.findViewById(R.id.AudioEqualizerCustomNameEditText);
		bandsLayout = (LinearLayout) view.findViewById(R.id.AudioEqualizerLinearLayout);
		bassBoostCheckBox = (CheckBox) view.findViewById(R.id.AudioEqualizerBassBoostCheckBox);
		bassBoostSeekBar = (SeekBar) view.findViewById(R.id.AudioEqualizerBassBoostSeekBar);
		virtualizerCheckBox = (CheckBox) view.findViewById(R.id.AudioEqualizerVirtualizerCheckBox);
		virtualizerSeekBar = (SeekBar) view.findViewById(R.id.AudioEqualizerVirtualizerSeekBar);
	}

	/**
	 * 绑定事件监听器
	 */
	private void bindListeners() {
		presetRadioButton.setOnCheckedChangeListener(this);
		customRadioButton.setOnCheckedChangeListener(this);
		presetSpinner.setOnItemSelectedListener(this);
		customSpinner.setOnItemSelectedListener(this);
		editImageView.setOnClickListener(this);
		acceptImageView.setOnClickListener(this);
		customNameEditText.addTextChangedListener(this);
		bassBoostCheckBox.setOnCheckedChangeListener(this);
		bassBoostSeekBar.setOnSeekBarChangeListener(this);
		virtualizerCheckBox.setOnCheckedChangeListener(this);
		virtualizerSeekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * 刷新视图
	 */
	private void refreshViews() {
		updateModeVisibility();
		updateCustomVisibility();
		updateBassBoostUi();
		updateVirtualizerUi();
	}

	/**
	 * 更新模式的显示状态
	 */
	private void updateModeVisibility() {
		if (state.customMode) {
			presetLayout.setVisibility(View.GONE);
			customLayout.setVisibility(View.VISIBLE);
		} else {
			presetLayout.setVisibility(View.VISIBLE);
			customLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新编辑/保存，自定义列表和自定义名称文本框的显示状态
	 */
	private void updateCustomVisibility() {
		// While editing, the spinner and edit icon swap places with the name field and accept
		// icon. In preset mode only the edit icon is hidden, because updateModeVisibility already
		// hides the whole custom layout.
		if (state.customMode) {
			if (editing) {
				editImageView.setVisibility(View.GONE);
				customSpinner.setVisibility(View.GONE);
				acceptImageView.setVisibility(View.VISIBLE);
				customNameEditText.setVisibility(View.VISIBLE);
			} else {
				editImageView.setVisibility(View.VISIBLE);
				customSpinner.setVisibility(View.VISIBLE);
				acceptImageView.setVisibility(View.GONE);
				customNameEditText.setVisibility(View.GONE);
			}
		} else {
			editImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化均衡器效果
	 */
	private void createEqualizer() {
		// 优先级为0，作用于音频会话0
		equalizer = new Equalizer(0, 0);

		// 加载均衡器属性
		loadBandRanges();
		// loadBandRanges must come before this, because it allocates the level arrays that
		// usePreset and loadCustomBands fill.
		loadPresets();
		// Either order fills both arrays. usePreset also sets the live equalizer to the preset,
		// while loadCustomBands only fills customBandLevels.
		if (state.customMode) {
			usePreset();
			loadCustomBands();
		} else {
			loadCustomBands();
			usePreset();
		}

		// 绑定均衡器
		buildBandSeekBars();
		// Must follow buildBandSeekBars, because it reads the band rows from bandsLayout by child
		// index.
		syncBandProgress();
	}

	/**
	 * 加载预设属性
	 */
	private void loadPresets() {
		// 预设名称
		short count = equalizer.getNumberOfPresets();
		presetNames.clear();
		for (short i = 0; i < count; i++) {
			String name = equalizer.getPresetName(i);
			presetNames.add(name);
		}
		presetAdapter.notifyDataSetChanged();
	}

	/**
	 * 加载频率属性
	 */
	private void loadBandRanges() {
		// getBandLevelRange returns a pair holding minimum then maximum. The offset is needed only
		// when the minimum is negative.
		state.minLevel = equalizer.getBandLevelRange()[0];
		state.maxLevel = equalizer.getBandLevelRange()[1];

		if (state.minLevel < 0) {
			state.levelOffset = -state.minLevel;
		} else {
			state.levelOffset = 0;
		}

		// 各波段音量
		state.bandCount = equalizer.getNumberOfBands();
		// Both level arrays are reset to zero for the current band count. A call from
		// setAudioSession therefore drops the levels held before.
		state.bandLevels = new short[state.bandCount];
		for (short i = 0; i < state.bandCount; i++) {
			state.bandLevels[i] = 0;
		}
		state.customBandLevels = new short[state.bandCount];
		for (short i = 0; i < state.bandCount; i++) {
			state.customBandLevels[i] = 0;
		}

		// 各波段中心频率
		state.centerFrequencies = new int[state.bandCount];
		for (short i = 0; i < state.bandCount; i++) {
			state.centerFrequencies[i] = equalizer.getCenterFreq(i);
		}
	}

	/**
	 * 绑定波段属性
	 */
	private void buildBandSeekBars() {
		// Integer division truncates the level range to whole decibels: -1500 becomes -15.
		String freqFormat = context.getString(R.string.AudioEqualizerItemFreq);
		String decibelFormat = context.getString(R.string.AudioEqualizerItemDecibel);
		int minDecibel = state.minLevel / 100;
		int maxDecibel = state.maxLevel / 100;

		// Clears the old rows so a rebuild after a band count change does not add duplicates.
		bandsLayout.removeAllViews();
		for (short i = 0; i < state.bandCount; i++) {
			View view = NumberParser.inflate(context, R.layout.audio_equalizer_item);
			TextView freqTextView = (TextView) view.findViewById(R.id.AudioEqualizerItemFreqTextView);
			TextView maxTextView = (TextView) view.findViewById(R.id.AudioEqualizerItemMaxTextView);
			TextView minTextView = (TextView) view.findViewById(R.id.AudioEqualizerItemMinTextView);
			SeekBar seekBar = (SeekBar) view.findViewById(R.id.AudioEqualizerItemSeekBar);

			// The loop variable is a short, so the tag is a boxed Short; onProgressChanged casts
			// it back to Short to find the band.
			seekBar.setTag(i);
			seekBar.setOnSeekBarChangeListener(this);

			// 设置显示的频率、最大分贝和最小分贝
			freqTextView.setText(String.format(freqFormat, state.centerFrequencies[i] / 1000));
			maxTextView.setText(String.format(decibelFormat, maxDecibel));
			minTextView.setText(String.format(decibelFormat, minDecibel));

			bandsLayout.addView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * 根据状态中的波段音量更新各波段的SeekBar
	 */
	private void syncBandProgress() {
		// Sets each bar's max to the level span and its progress to level plus offset. With a
		// range of -1500 to 1500, max is 3000 and level 300 shows as progress 1800.
		short[] progresses = state.customMode ? state.customBandLevels : state.bandLevels;
		int interval = state.maxLevel - state.minLevel;
		for (short i = 0; i < state.bandCount; i++) {
			View view = bandsLayout.getChildAt(i);
			SeekBar seekBar = (SeekBar) view.findViewById(R.id.AudioEqualizerItemSeekBar);

			short level = progresses[i];
			seekBar.setMax(interval);
			seekBar.setProgress(level + state.levelOffset);
		}
	}

	/**
	 * 应用均衡器设置
	 */
	private void applyEqualizerSettings() {
		// Pushes the array for the current mode to the live equalizer. curPreset -1 marks the
		// settings as not tied to a preset, and the levels are copied into a fresh array.
		if (equalizer != null) {
			short[] bandLevels = state.customMode ? state.customBandLevels : state.bandLevels;
			Equalizer.Settings settings = new Equalizer.Settings();
			settings.numBands = state.bandCount;
			settings.curPreset = -1;
			settings.bandLevels = new short[state.bandCount];
			System.arraycopy(bandLevels, 0, settings.bandLevels, 0, state.bandCount);
			equalizer.setProperties(settings);
		}
	}

	/**
	 * 应用当前预设
	 */
	private void usePreset() {
		// Sets the live equalizer to the chosen preset, then reads its levels back so the bars can
		// show them.
		if (equalizer != null) {
			equalizer.usePreset(state.presetIndex);
			// 更新bandLevels，用于界面同步
			System.arraycopy(equalizer.getProperties().bandLevels, 0, state.bandLevels, 0, state.bandCount);
		}
	}

	/**
	 * 加载自定义波段属性
	 */
	private void loadCustomBands() {
		// Reads a saved string of the form "count,level,level,...", the same form
		// onProgressChanged writes.
		String s = Settings2.getCustomEqualizer(context, state.customIndex);
		String[] items = s.split(",");
		// Fewer than two fields means no levels were saved, so every band is reset to zero.
		if (items.length < 2) {
			for (short i = 0; i < state.bandCount; i++) {
				state.customBandLevels[i] = 0;
			}
		} else {
			// Bands past the copied range keep their earlier values instead of being zeroed.
			int bandCount = NumberParser.parseInt(items[0]);
			// The copy stops at whichever is smallest: the saved fields, the saved count or the
			// device's band count, which sizes the band arrays.
			for (int i = 0; i < items.length - 1 && i < bandCount && i < state.bandCount; i++) {
				state.customBandLevels[i] = (short) NumberParser.parseInt(items[i + 1]);
			}
		}
	}

	/**
	 * 初始化重低音效果
	 */
	private void createBassBoost() {
		// Created on session 0 here; setAudioSession later replaces it for the real session.
		bassBoost = new BassBoost(0, 0);
		state.bassBoostSupported = bassBoost.getStrengthSupported();
		updateBassBoostUi();
		applyBassBoost();
	}

	/**
	 * 更新重低音控件
	 */
	private void updateBassBoostUi() {
		if (state.bassBoostSupported) {
			bassBoostCheckBox.setEnabled(true);
			bassBoostSeekBar.setEnabled(true);
			bassBoostCheckBox.setChecked(state.bassBoostEnabled);
			bassBoostSeekBar.setProgress(state.bassBoostStrength);
			// Max is set to 1000 only when the effect exists.
			if (bassBoost != null) {
				bassBoostSeekBar.setMax(1000);
			}
		} else {
			bassBoostCheckBox.setEnabled(false);
			bassBoostSeekBar.setEnabled(false);
		}
	}

	/**
	 * 应用重低音效果
	 */
	private void applyBassBoost() {
		// The enabled flag is always pushed, but strength is set only while enabled. A strength
		// changed while disabled is applied on the next enable, because state keeps it.
		if (bassBoost != null) {
			bassBoost.setEnabled(state.bassBoostEnabled);
			if (state.bassBoostEnabled) {
				BassBoost.Settings settings = bassBoost.getProperties();
				settings.strength = (short) state.bassBoostStrength;
				bassBoost.setProperties(settings);
			}
		}
	}

	/**
	 * 初始化虚拟环绕器效果
	 */
	private void createVirtualizer() {
		virtualizer = new Virtualizer(0, 0);
		state.virtualizerSupported = virtualizer.getStrengthSupported();
		updateVirtualizerUi();
		applyVirtualizer();
	}

	/**
	 * 更新虚拟环绕器控件
	 */
	private void updateVirtualizerUi() {
		if (state.virtualizerSupported) {
			virtualizerCheckBox.setEnabled(true);
			virtualizerSeekBar.setEnabled(true);
			virtualizerCheckBox.setChecked(state.virtualizerEnabled);
			virtualizerSeekBar.setProgress(state.virtualizerStrength);
			if (virtualizer != null) {
				virtualizerSeekBar.setMax(1000);
			}
		} else {
			virtualizerCheckBox.setEnabled(false);
			virtualizerSeekBar.setEnabled(false);
		}
	}

	/**
	 * 应用虚拟环绕器效果
	 */
	private void applyVirtualizer() {
		if (virtualizer != null) {
			virtualizer.setEnabled(state.virtualizerEnabled);
			if (state.virtualizerEnabled) {
				Virtualizer.Settings settings = virtualizer.getProperties();
				settings.strength = (short) state.virtualizerStrength;
				virtualizer.setProperties(settings);
			}
		}
	}

	/**
	 * 设置音频会话编号，供Equalizer、BassBoost、Virtualizer等效果器使用
	 *
	 * @param audioSession
	 *            音频会话编号
	 */
	public void setAudioSession(int audioSession) {
		// With the same session, the existing effects are kept and only reconfigured below.
		if (state.audioSession != audioSession) {
			state.audioSession = audioSession;
			if (equalizer != null) {
				equalizer.release();
			}
			equalizer = null;
			if (bassBoost != null) {
				bassBoost.release();
			}
			bassBoost = null;
			if (virtualizer != null) {
				virtualizer.release();
			}
			virtualizer = null;
		}

		// 均衡器
		boolean needSession = false;
		// A new equalizer may have a different band count than the one the rows were built for. In
		// that case the ranges are reloaded and the rows rebuilt before syncing.
		if (equalizer == null) {
			equalizer = new Equalizer(0, state.audioSession);
			if (equalizer.getNumberOfBands() != state.bandCount) {
				needSession = true;
			}
		}
		// Only this method enables the equalizer; the constructor's equalizer is never enabled.
		equalizer.setEnabled(true);
		if (needSession) {
			loadBandRanges();
			buildBandSeekBars();
		}
		applyEqualizerSettings();
		syncBandProgress();

		// 重低音
		if (bassBoost == null) {
			bassBoost = new BassBoost(0, state.audioSession);
		}
		state.bassBoostSupported = bassBoost.getStrengthSupported();
		updateBassBoostUi();
		applyBassBoost();

		// 虚拟环绕器
		if (virtualizer == null) {
			virtualizer = new Virtualizer(0, state.audioSession);
		}
		state.virtualizerSupported = virtualizer.getStrengthSupported();
		updateVirtualizerUi();
		applyVirtualizer();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every edit so the accept icon follows the field's contents.
		updateAcceptEnabled();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * While the name field is open, leaves edit mode and returns true; otherwise returns false.
	 */
	@Override
	public boolean isClosable() {
		boolean result = false;
		if (editing) {
			editing = false;
			updateCustomVisibility();
			result = true;
		}
		return result;
	}

	@Override
	public void destroy() {
		// The fields are nulled after release, so a later setAudioSession creates fresh effects.
		if (equalizer != null) {
			equalizer.release();
		}
		equalizer = null;
		if (bassBoost != null) {
			bassBoost.release();
		}
		bassBoost = null;
		if (virtualizer != null) {
			virtualizer.release();
		}
		virtualizer = null;
	}

	/**
	 * The radio buttons act only on the button becoming checked, so the callback from the partner
	 * being unchecked is ignored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == presetRadioButton.getId()) {
			if (isChecked) {
				// Leaving custom mode also closes the name editor. Entering custom mode leaves
				// editing as it was.
				state.customMode = false;
				Settings2.setUseCustomEqualizers(context, false);
				editing = false;
				updateModeVisibility();
				updateCustomVisibility();
				// The bars are synced and the equalizer set from the array of the newly chosen
				// mode.
				syncBandProgress();
				applyEqualizerSettings();
			}
		} else if (id == customRadioButton.getId()) {
			if (isChecked) {
				state.customMode = true;
				Settings2.setUseCustomEqualizers(context, true);
				updateModeVisibility();
				updateCustomVisibility();
				syncBandProgress();
				applyEqualizerSettings();
			}
		} else if (id == bassBoostCheckBox.getId()) {
			// The check boxes persist their flag and reapply the effect, which also sends the
			// saved strength when enabling.
			state.bassBoostEnabled = isChecked;
			Settings2.setBassBoostEnable(context, isChecked);
			applyBassBoost();
		} else if (id == virtualizerCheckBox.getId()) {
			state.virtualizerEnabled = isChecked;
			Settings2.setVirtualizerEnable(context, isChecked);
			applyVirtualizer();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == editImageView.getId()) {
			// 编辑图标
			String name = customNames.get(customSpinner.getSelectedItemPosition());
			customNameEditText.setText(name);
			editing = true;
			updateCustomVisibility();
			customNameEditText.requestFocus();
		} else if (id == acceptImageView.getId()) {
			// 确定图标
			String newName = customNameEditText.getText().toString();
			int selectedIndex = customSpinner.getSelectedItemPosition();
			// Inserting then removing the next element replaces the name in place. For index 2,
			// the old name shifts to 3 and is removed.
			customNames.add(selectedIndex, newName);
			customNames.remove(selectedIndex + 1);
			customAdapter.notifyDataSetChanged();

			// Saved by slot index, the same index the loadSettings loop reads.
			Settings2.setCustomEqualizerName(context, selectedIndex, newName);

			editing = false;
			updateCustomVisibility();
		}
	}

	/**
	 * 更新确定按钮的可用状态
	 */
	private void updateAcceptEnabled() {
		// A disabled view receives no clicks, so an empty name cannot be accepted.
		boolean enabled = customNameEditText.getText().length() > 0;
		acceptImageView.setEnabled(enabled);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (initialized) {
			int pid = parent.getId();
			// Only selections after the first one are acted on. usePreset already sets the live
			// equalizer, so only the bars need syncing.
			if (pid == presetSpinner.getId()) {
				if (!presetReady) {
					// 忽略Spinner初始化时的第一次更新
					presetReady = true;
				} else {
					Settings2.setPresetEqualizersIndex(context, position);
					state.presetIndex = (short) position;
					usePreset();
					syncBandProgress();
				}
			} else if (pid == customSpinner.getId()) {
				if (!customReady) {
					// 忽略Spinner初始化时的第一次更新
					customReady = true;
				} else {
					// Switching slots persists the index, then loads, applies and shows that
					// slot's saved levels.
					Settings2.setCustomEqualizersIndex(context, position);
					state.customIndex = position;
					loadCustomBands();
					applyEqualizerSettings();
					syncBandProgress();
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
	                              boolean fromUser) {
		// Only user drags are handled. Programmatic setProgress calls from the sync and update
		// methods do not write back.
		if (fromUser) {
			if (seekBar == bassBoostSeekBar) {
				state.bassBoostStrength = progress;
				Settings2.setBassBoostStrength(context, progress);
				applyBassBoost();
			} else if (seekBar == virtualizerSeekBar) {
				state.virtualizerStrength = progress;
				Settings2.setVirtualizerStrength(context, progress);
				applyVirtualizer();
			} else if (equalizer != null) {
				// Band rows are the only other tagged bars. Changes are dropped while the
				// equalizer is released.
				Object tag = seekBar.getTag();
				if (tag != null) {
					short bandIndex = (Short) tag;
					// Turns progress back into a level: progress 1800 with offset 1500 gives 300.
					short band = (short) (seekBar.getProgress() - state.levelOffset);
					equalizer.setBandLevel(bandIndex, band);
					if (state.customMode) {
						state.customBandLevels[bandIndex] = band;
						// Saves all current levels of the live equalizer as "numBands,level,...",
						// removing the trailing comma with setLength. The slot index comes from
						// Settings2, which onItemSelected keeps in step with state.customIndex.
						Equalizer.Settings settings = equalizer.getProperties();
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append(settings.numBands);
						stringBuilder.append(",");
						for (short bandLevel : settings.bandLevels) {
							stringBuilder.append(bandLevel);
							stringBuilder.append(",");
						}
						stringBuilder.setLength(stringBuilder.length() - 1);
						int index = Settings2.getCustomEqualizersIndex(context);
						Settings2.setCustomEqualizer(context, index, stringBuilder.toString());
					} else {
						// In preset mode the change is kept only in state and is not saved.
						state.bandLevels[bandIndex] = band;
					}
				}
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
